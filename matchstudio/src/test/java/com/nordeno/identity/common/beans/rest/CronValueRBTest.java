/*
 * Checks that CronValueRB turns each job frequency into a six-field Spring cron expression and
 * parses it back to an equal value, and that parsing rejects expressions outside that form.
 */
package com.nordeno.identity.common.beans.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.nordeno.identity.common.enums.CronDayOfWeekEnum;
import com.nordeno.identity.common.enums.JobFrequencyEnum;

import java.time.LocalTime;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.support.CronExpression;

class CronValueRBTest {

    /**
     * Builds a value with only the frequency and time set. Tests set the day fields afterwards
     * where the frequency uses them.
     */
    private static CronValueRB schedule(JobFrequencyEnum frequency, String time) {
        return CronValueRB.builder().frequency(frequency).time(LocalTime.parse(time)).build();
    }

    @Test
    void schedulesReadBackAsTheyWereWritten() {
        CronValueRB weekly = schedule(JobFrequencyEnum.WEEKLY, "01:15");
        weekly.setDayOfWeek(CronDayOfWeekEnum.SUNDAY);
        CronValueRB monthly = schedule(JobFrequencyEnum.MONTHLY, "23:05");
        monthly.setDayOfMonth(12);
        CronValueRB quarterly = schedule(JobFrequencyEnum.QUARTERLY, "06:00");
        quarterly.setDayOfMonth(1);
        for (CronValueRB value : new CronValueRB[] {schedule(JobFrequencyEnum.HOURLY, "00:30"),
                schedule(JobFrequencyEnum.DAILY, "09:45"), weekly, monthly, quarterly}) {
            String cron = CronValueRB.buildCronExpression(value);
            // Spring's CronExpression validates the output, and as(cron) names the failing
            // expression in the message.
            assertThat(CronExpression.isValidExpression(cron)).as(cron).isTrue();
            // The round trip is checked with isEqualTo, so it relies on CronValueRB's equals.
            assertThat(CronValueRB.parseCronExpression(cron)).as(cron).isEqualTo(value);
        }
    }

    @Test
    void hourlyKeepsItsMinute() {
        // The expression starts with seconds, so 0 30 means second 0 of minute 30 in every hour.
        assertThat(CronValueRB.buildCronExpression(schedule(JobFrequencyEnum.HOURLY, "00:30"))).isEqualTo("0 30 * * * *");
        // Parsing back gives a time whose hour is 0 and whose minute is 30.
        assertThat(CronValueRB.parseCronExpression("0 30 * * * *").getTime()).isEqualTo(LocalTime.of(0, 30));
    }

    @Test
    void rejectsExpressionsItCannotShow() {
        // Four fields are too few.
        assertThatThrownBy(() -> CronValueRB.parseCronExpression("0 0 * *")).isInstanceOf(IllegalArgumentException.class);
        // Six fields are not enough on their own, since this expression is still rejected.
        assertThatThrownBy(() -> CronValueRB.parseCronExpression("0 0 1 * 2 *")).isInstanceOf(IllegalArgumentException.class);
    }
}
