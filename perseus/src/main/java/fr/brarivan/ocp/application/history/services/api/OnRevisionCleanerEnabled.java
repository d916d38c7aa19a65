/*
 * Spring Boot condition that reads comma-separated feature lists from ocp.enabled and
 * ocp.disabled. It matches when the revision cleaner is enabled, either by name or by the *
 * wildcard, and is not disabled by name.
 */
package fr.brarivan.ocp.application.history.services.api;

import java.util.Arrays;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionMessage;
import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Condition to toggle on and off the revision cleaning feature.
 */
public class OnRevisionCleanerEnabled extends SpringBootCondition {

    private static final String PRODUCT_PREFIX = "ocp";

    private static final String ENABLED_FEATURES = PRODUCT_PREFIX + ".enabled";

    private static final String DISABLED_FEATURES = PRODUCT_PREFIX + ".disabled";

    @Override
    public ConditionOutcome getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
        ConditionMessage message = ConditionMessage
                .forCondition(this.getClass().getSimpleName())
                .notAvailable(PRODUCT_PREFIX);
        // The outcome starts as no match, so the feature stays off unless a branch below turns it
        // on.
        ConditionOutcome outcome = ConditionOutcome.noMatch(message);

        String ocpEnabled = context.getEnvironment().getProperty(ENABLED_FEATURES, "");
        // Entries are trimmed, so "a, revision-cleaner" still matches. An absent property becomes
        // an empty string, which splits into a single empty entry and matches nothing.
        List<String> ocpEnabledFeatures = Arrays.stream(ocpEnabled.split(",")).map(String::trim).toList();

        String ocpDisabled = context.getEnvironment().getProperty(DISABLED_FEATURES, "");
        List<String> ocpDisabledFeatures = Arrays.stream(ocpDisabled.split(",")).map(String::trim).toList();

        // The wildcard is checked first, so its message is used even when the feature is also
        // listed by name.
        if (ocpEnabledFeatures.contains("*")) {
            message = ConditionMessage
                    .forCondition(this.getClass().getSimpleName())
                    .available(ENABLED_FEATURES + "=*");
            outcome = ConditionOutcome.match(message);
        } else if (ocpEnabledFeatures.contains("revision-cleaner")) {
            message = ConditionMessage
                    .forCondition(this.getClass().getSimpleName())
                    .available(ENABLED_FEATURES + "=revision-cleaner");
            outcome = ConditionOutcome.match(message);
        }

        // This check runs after the enabling checks, so a disable always wins: ocp.enabled=*
        // together with ocp.disabled=revision-cleaner gives no match. A * in the disabled list has
        // no effect.
        if (ocpDisabledFeatures.contains("revision-cleaner")) {
            message = ConditionMessage
                    .forCondition(this.getClass().getSimpleName())
                    .available(DISABLED_FEATURES + "=revision-cleaner");
            outcome = ConditionOutcome.noMatch(message);
        }

        return outcome;
    }
}
