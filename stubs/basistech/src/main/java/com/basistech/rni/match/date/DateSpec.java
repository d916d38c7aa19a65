// Stand-in for the matching library's date value (not served by any registry).
package com.basistech.rni.match.date;

/** A date whose day, month or year may be unknown (0). */
public class DateSpec {
    private final int year;
    private final int month;
    private final int day;
    private final String original;

    DateSpec(int year, int month, int day, String original) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.original = original;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /**
     * The date as text: yyyy-MM-dd, shortened to yyyy-MM or yyyy when the day or month is unknown;
     * a text that could not be read as a date is returned as it was given.
     */
    public String dataToString() {
        if (year == 0 && month == 0 && day == 0) {
            return original == null ? "" : original;
        }
        StringBuilder text = new StringBuilder(String.format("%04d", year));
        if (month > 0) {
            text.append(String.format("-%02d", month));
            if (day > 0) {
                text.append(String.format("-%02d", day));
            }
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return dataToString();
    }
}
