/*
 * Sorts CountryItem lists in three steps: "#" rows go to the end, then section letters follow
 * String order, then names compare by their accent-stripped spelling, ignoring case.
 */
package com.leo.privacyshare.Settings;

import java.util.Comparator;

/**
 * Orders the country list by section letter, "#" last, then by the names' Latin spelling.
 */
public class CountryComparator implements Comparator<CountryItem> {

    @Override
    public int compare(CountryItem a, CountryItem b) {
        boolean otherA = "#".equals(a.getSortLetters());
        boolean otherB = "#".equals(b.getSortLetters());
        if (otherA != otherB) {
            // Exactly one side is "#", and that side sorts after: "#" against "B" gives 1.
            return otherA ? 1 : -1;
        }
        int bySection = a.getSortLetters().compareTo(b.getSortLetters());
        if (bySection != 0) {
            return bySection;
        }
        CharacterParser parser = CharacterParser.getInstance();
        // Within a section, "Åland Islands" compares as "aland islands", so it sorts before
        // "Albania".
        return parser.getSpelling(a.getName()).compareToIgnoreCase(parser.getSpelling(b.getName()));
    }
}
