/*
 * Registers components found under the fr.brarivan.ocp.license.validator package tree with Spring,
 * but only when the application runs as a web application.
 */
package fr.brarivan.ocp.license.validator.starter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The class body is empty, so all its effect comes from these annotations; in a non-web
 * application this scan does not run.
 */
@Configuration
@ConditionalOnWebApplication
@ComponentScan(basePackages = "fr.brarivan.ocp.license.validator")
public class LicenseValidatorWebConfiguration {

}
