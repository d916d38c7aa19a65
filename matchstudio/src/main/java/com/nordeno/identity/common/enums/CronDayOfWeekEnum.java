package com.nordeno.identity.common.enums;

import java.util.Arrays;
import java.util.Locale;

/**
 * Day of the week of a weekly schedule, with the name used in the day-of-week field of a Spring
 * cron expression.
 */
public enum CronDayOfWeekEnum {
    SUNDAY("SUN"),
    MONDAY("MON"),
    TUESDAY("TUE"),
    WEDNESDAY("WED"),
    THURSDAY("THU"),
    FRIDAY("FRI"),
    SATURDAY("SAT");

    private final String cronValue;

    CronDayOfWeekEnum(String cronValue) {
        this.cronValue = cronValue;
    }

    public String getCronValue() {
        return cronValue;
    }

    /**
     * Reads a day-of-week field back: "SUN".."SAT" in any case, or its number 0-7 (0 and 7 are
     * Sunday).
     */
    public static CronDayOfWeekEnum fromCronValue(String cronValue) {
        String value = cronValue.trim().toUpperCase(Locale.ROOT);
        if (value.matches("[0-7]")) {
            return values()[Integer.parseInt(value) % 7];
        }
        return Arrays.stream(values())
            .filter(day -> day.cronValue.equals(value) || day.name().equals(value))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown day of week: " + cronValue));
    }
}
