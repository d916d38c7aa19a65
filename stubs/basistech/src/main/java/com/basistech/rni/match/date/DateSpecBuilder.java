// Stand-in for the matching library's date builder and parser (not served by any registry).
package com.basistech.rni.match.date;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds a {@link DateSpec} from its parts or reads one from text. */
public class DateSpecBuilder {
    private static final Pattern YEAR_FIRST = Pattern.compile("^(\\d{4})(?:[-/.](\\d{1,2})(?:[-/.](\\d{1,2}))?)?$");
    private static final Pattern DAY_FIRST = Pattern.compile("^(\\d{1,2})[-/.](\\d{1,2})[-/.](\\d{4})$");
    private static final Pattern COMPACT = Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})$");
    private static final List<DateTimeFormatter> WORDED = List.of(
        DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH),
        DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH),
        DateTimeFormatter.ofPattern("MMM d yyyy", Locale.ENGLISH),
        DateTimeFormatter.ofPattern("MMMM d yyyy", Locale.ENGLISH));

    private int year;
    private int month;
    private int day;

    public DateSpecBuilder year(int year) {
        this.year = year;
        return this;
    }

    public DateSpecBuilder month(int month) {
        this.month = month;
        return this;
    }

    public DateSpecBuilder day(int day) {
        this.day = day;
        return this;
    }

    public DateSpec build() {
        return new DateSpec(year, month, day, null);
    }

    /**
     * Reads yyyy, yyyy-MM, yyyy-MM-dd (also with / or .), dd-MM-yyyy (or MM-dd-yyyy when only that
     * reading fits), yyyyMMdd and worded forms such as
     * "12 Jan 1970". Text that fits none is kept as it is.
     */
    public static DateSpec dateFromString(String text) {
        String value = text == null ? "" : text.trim();
        Matcher m = YEAR_FIRST.matcher(value);
        if (m.matches()) {
            return new DateSpec(Integer.parseInt(m.group(1)), toInt(m.group(2)), toInt(m.group(3)), value);
        }
        m = COMPACT.matcher(value);
        if (m.matches()) {
            return new DateSpec(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), value);
        }
        m = DAY_FIRST.matcher(value);
        if (m.matches()) {
            int first = Integer.parseInt(m.group(1));
            int second = Integer.parseInt(m.group(2));
            // 12/31/1970 can only be month first; otherwise the day comes first.
            if (second > 12 && first <= 12) {
                return new DateSpec(Integer.parseInt(m.group(3)), first, second, value);
            }
            return new DateSpec(Integer.parseInt(m.group(3)), second, first, value);
        }
        String words = value.replace(",", " ").replaceAll("\\s+", " ");
        for (DateTimeFormatter format : WORDED) {
            try {
                LocalDate date = LocalDate.parse(words, format);
                return new DateSpec(date.getYear(), date.getMonthValue(), date.getDayOfMonth(), value);
            } catch (DateTimeParseException ignored) {
                // try the next form
            }
        }
        return new DateSpec(0, 0, 0, value);
    }

    private static int toInt(String part) {
        return part == null ? 0 : Integer.parseInt(part);
    }
}
