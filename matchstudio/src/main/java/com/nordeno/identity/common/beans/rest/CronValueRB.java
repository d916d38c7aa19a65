/*
 * Converts between a schedule given as frequency, day and time of day and a six-field cron string
 * whose first field is seconds. buildCronExpression writes one pattern per frequency.
 * parseCronExpression reads a string back by testing, in a fixed order, which fields are
 * wildcards, and fills a new instance. Jackson leaves out null fields and writes the time as
 * HH:mm.
 */
package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.nordeno.identity.common.enums.CronDayOfWeekEnum;
import com.nordeno.identity.common.enums.JobFrequencyEnum;

import java.time.LocalTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CronValueRB {

    JobFrequencyEnum frequency;
    CronDayOfWeekEnum dayOfWeek;
    Integer dayOfMonth;
    @JsonFormat(pattern = "HH:mm")
    private LocalTime time;


    /**
     * Frequency and time must be set; dayOfWeek is read only for WEEKLY and dayOfMonth only for
     * MONTHLY and QUARTERLY. Example: DAILY at 09:30 gives "0 30 9 * * *".
     */
    public static String buildCronExpression(CronValueRB request) {
        LocalTime timeParts = request.getTime();
        int hour = timeParts.getHour();
        int minute = timeParts.getMinute();


        return switch (request.getFrequency()) {
            // The minute goes into the first (seconds) field, and every other field is a wildcard.
            case EVERY_MINUTE -> String.format("%d * * * * *", minute);
            case HOURLY -> String.format("0 %d * * * *", minute);
            case DAILY -> String.format("0 %d %d * * *", minute, hour);
            case WEEKLY -> {
                String dayOfWeek = request.getDayOfWeek().getCronValue();
                yield String.format("0 %d %d * * %s", minute, hour, dayOfWeek);
            }
            case MONTHLY -> String.format("0 %d %d %d * *", minute, hour, request.getDayOfMonth());
            // Same as MONTHLY, but only in January, April, July and October.
            case QUARTERLY -> String.format("0 %d %d %d 1,4,7,10 *", minute, hour, request.getDayOfMonth());
        };
    }

    public static CronValueRB parseCronExpression(String cronExpression) {
        // Any run of whitespace separates fields, and leading and trailing blanks are dropped
        // first.
        String[] parts = cronExpression.trim().split("\\s+");
        if (parts.length != 6) {
            throw new IllegalArgumentException("Invalid cron expression: " + cronExpression);
        }

        // Index 0 is seconds, which only the first branch reads.
        String minuteStr = parts[1];
        String hourStr = parts[2];
        String dayOfMonthStr = parts[3];
        String monthStr = parts[4];
        String dayOfWeekStr = parts[5];

        CronValueRB request = new CronValueRB();

        // Determine frequency and parse relevant fields
        if (!parts[0].startsWith("*") && "*".equals(parts[1]) && "*".equals(parts[2]) &&
                "*".equals(parts[3]) && "*".equals(parts[4]) && "*".equals(parts[5])) {
            // Only the first field is fixed; it is kept as the minute of the time
            int minute = Integer.parseInt(parts[0]);
            request.setFrequency(JobFrequencyEnum.EVERY_MINUTE);
            request.setTime(LocalTime.of(0, minute));
        } else if ("*".equals(hourStr) && "*".equals(dayOfMonthStr) && "*".equals(monthStr) && "*".equals(dayOfWeekStr)) {
            request.setFrequency(JobFrequencyEnum.HOURLY);
            // Only the minute is fixed; it is kept as the minute of the time
            request.setTime(LocalTime.of(0, Integer.parseInt(minuteStr)));
        } else if (!"*".equals(hourStr) && "*".equals(dayOfMonthStr) && "*".equals(monthStr) && "*".equals(dayOfWeekStr)) {
            request.setFrequency(JobFrequencyEnum.DAILY);
        } else if (!"*".equals(hourStr) && "*".equals(dayOfMonthStr) && "*".equals(monthStr)) {
            request.setFrequency(JobFrequencyEnum.WEEKLY);
            request.setDayOfWeek(CronDayOfWeekEnum.fromCronValue(dayOfWeekStr));
        } else if (!"*".equals(hourStr) && !"*".equals(dayOfMonthStr) && "*".equals(monthStr) && "*".equals(dayOfWeekStr)) {
            request.setFrequency(JobFrequencyEnum.MONTHLY);
            request.setDayOfMonth(Integer.parseInt(dayOfMonthStr));
        } else if ("1,4,7,10".equals(monthStr)) {
            request.setFrequency(JobFrequencyEnum.QUARTERLY);
            request.setDayOfMonth(Integer.parseInt(dayOfMonthStr));
        } else {
            throw new IllegalArgumentException("Unsupported cron format: " + cronExpression);
        }

        // Extract time when both hour and minute are fixed
        if (!"*".equals(hourStr) && !"*".equals(minuteStr)) {
            int hour = Integer.parseInt(hourStr);
            int minute = Integer.parseInt(minuteStr);
            request.setTime(LocalTime.of(hour, minute));
        }

        return request;
    }


}
