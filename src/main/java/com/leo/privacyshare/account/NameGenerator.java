/*
 * Builds candidate nicknames by joining each of ten words with each of ten animals into a public
 * list.
 */
package com.leo.privacyshare.account;

import java.util.ArrayList;
import java.util.List;

/**
 * Nicknames offered on the first-profile screen: every pairing of a friendly word and an animal.
 */
public class NameGenerator {

    private static final String[] WORDS = {"Happy", "Brave", "Quiet", "Lucky", "Sunny", "Swift",
            "Clever", "Gentle", "Bright", "Jolly"};
    private static final String[] ANIMALS = {"Panda", "Fox", "Otter", "Falcon", "Tiger", "Koala",
            "Dolphin", "Owl", "Robin", "Lynx"};

    public final List<String> names = new ArrayList<>();

    public void loadNames() {
        // Clearing first means that calling loadNames again rebuilds the same 100 names instead of
        // appending a second copy.
        names.clear();
        for (String word : WORDS) {
            for (String animal : ANIMALS) {
                // Words form the outer loop, so the list runs "HappyPanda", "HappyFox", and so on,
                // ending with "JollyLynx".
                names.add(word + animal);
            }
        }
    }
}
