/*
 * A single shared, stateless instance whose getSpelling decomposes text to NFD and then strips the
 * combining marks.
 */
package com.leo.privacyshare.Settings;

import java.text.Normalizer;

/**
 * Spells a name in plain Latin letters for sorting and sections: accents are dropped, e.g.
 * "Åland Islands" gives "Aland Islands" and "Côte d'Ivoire" gives "Cote d'Ivoire".
 */
public final class CharacterParser {

    private static final CharacterParser INSTANCE = new CharacterParser();

    private CharacterParser() {
    }

    public static CharacterParser getInstance() {
        return INSTANCE;
    }

    public String getSpelling(String name) {
        // NFD splits "é" into "e" plus a combining accent, and \p{M} removes every mark. A letter
        // with no decomposition, such as "ø", passes through unchanged.
        return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
