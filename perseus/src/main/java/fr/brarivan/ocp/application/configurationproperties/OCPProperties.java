/*
 * Binds the properties under the ocp prefix into two raw strings, enabled and disabled, and
 * declares constants for a wildcard and one feature key.
 */
package fr.brarivan.ocp.application.configurationproperties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;

@ConfigurationPropertiesScan
@ConfigurationProperties(prefix = "ocp")
public record OCPProperties(String enabled,
                            String disabled) {

    public static final String EVERYTHING = "*";
    public static final String REVISION_CLEANER = "revision-cleaner";
}
