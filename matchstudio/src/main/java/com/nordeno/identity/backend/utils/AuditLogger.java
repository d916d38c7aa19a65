package com.nordeno.identity.backend.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Writes audit log entries, passing the action, result, details and actor as MDC fields.
 */
public final class AuditLogger {

  private static final Logger AUDIT_LOGGER = LoggerFactory.getLogger(AuditLogger.class);

  private AuditLogger() {}

  public static void log(
      final String action, final boolean success, final String details, final String actor) {
    MDC.put("action", action);
    MDC.put("result", success ? "Success" : "Failure");
    MDC.put("details", details);
    MDC.put("actor", actor);
    // The message is empty because the MDC fields carry the entry's content.
    AUDIT_LOGGER.info("");
    // This removes only the four fields set here, keeping any MDC entries set by the caller.
    MDC.remove("action");
    MDC.remove("result");
    MDC.remove("details");
    MDC.remove("actor");
  }
}
