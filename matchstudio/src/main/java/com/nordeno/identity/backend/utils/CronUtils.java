/*
 * Finds the next time a Spring cron expression fires after now, and rethrows a parse failure as
 * IdentityInvalidRequestException carrying the expression and the cause's message.
 */
package com.nordeno.identity.backend.utils;

import com.nordeno.identity.common.exceptions.IdentityInvalidRequestException;

import java.time.ZonedDateTime;

import org.springframework.scheduling.support.CronExpression;

public final class CronUtils {

  private CronUtils() {}

  public static ZonedDateTime getNextScheduledUpdate(final String cronExpression) {
    ZonedDateTime next;
    try {
      final CronExpression expression = CronExpression.parse(cronExpression);
      // Uses the system default zone. The result can be null if no later match exists.
      next = expression.next(ZonedDateTime.now());
    } catch (IllegalArgumentException e) {
      throw new IdentityInvalidRequestException(
          "Invalid cron expression: " + cronExpression + " . Failed with error: " + e.getMessage());
    }
    return next;
  }
}
