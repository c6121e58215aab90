/*
 * getAgeIndex(getBirthday(i)) gives i back for 1..4. Each generated birthday is exactly
 * BRACKET_AGES[i] years before today, and that age falls inside bracket i: 16, 21, 30 and 40 map
 * to 1, 2, 3 and 4.
 */
package com.leo.privacyshare.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The profile keeps a birthday ("yyyy-MM-dd"); the screens show an age bracket: 1 under 18,
 * 2 18 to 24, 3 25 to 34, 4 35 and over, 0 none.
 */
public final class BirthdayUtil {

    private static final String FORMAT = "yyyy-MM-dd";
    /** An age inside each bracket, by index. */
    private static final int[] BRACKET_AGES = {0, 16, 21, 30, 40};

    private BirthdayUtil() {
    }

    /**
     * A birthday that falls in the bracket today; "" for an index outside 1..4.
     */
    public static String getBirthday(int ageIndex) {
        if (ageIndex < 1 || ageIndex >= BRACKET_AGES.length) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -BRACKET_AGES[ageIndex]);
        // Locale.US keeps the digits ASCII whatever the device locale, so the string parses back
        // with the same format.
        return new SimpleDateFormat(FORMAT, Locale.US).format(calendar.getTime());
    }

    /**
     * The bracket of the age a birthday gives today; 0 for an empty or unreadable one.
     */
    public static int getAgeIndex(String birthday) {
        if (birthday == null || birthday.isEmpty()) {
            return 0;
        }
        Calendar born = Calendar.getInstance();
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
            // to another date instead of failing.
            born.setTime(new SimpleDateFormat(FORMAT, Locale.US).parse(birthday));
        } catch (ParseException e) {
            return 0;
        }
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH) - born.get(Calendar.MONTH);
        // This gives the age in whole years. For example, someone born on day 15 of a month,
        // checked on day 14 of that month eighteen years later, has a year difference of 18 and a
        // month difference of 0. The day is not reached, so age is 17 and the bracket is 1; on day
        // 15 the age is 18 and the bracket is 2.
        if (month < 0 || (month == 0 && today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        // A birthday in the future gives a negative age, which falls in bracket 1.
        if (age < 18) {
            return 1;
        } else if (age < 25) {
            return 2;
        } else if (age < 35) {
            return 3;
        }
        return 4;
    }
}
