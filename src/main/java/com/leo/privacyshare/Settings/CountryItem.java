/*
 * A plain mutable holder with no validation. sortLetters must be set before sorting, because
 * CountryComparator calls compareTo on it.
 */
package com.leo.privacyshare.Settings;

/**
 * A row of the country list: the country's name and the letter of its section ("#" for none).
 */
public class CountryItem {

    private String name;
    private String sortLetters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
