package fr.brarivan.ocp.license.validator;

import fr.brarivan.ocp.license.validator.api.OoOoO;

import java.util.Objects;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Checks the license once the application has started, using Spring Boot's
 * {@link CommandLineRunner}, and fails if the license is not valid.
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE)
public class LicenseStartupCheck implements CommandLineRunner {

    private final OoOoO licenseValidator;
    
    public LicenseStartupCheck(OoOoO licenseValidator) {
        this.licenseValidator = Objects.requireNonNull(licenseValidator);
    }

    @Override
    public void run(String...args) throws Exception {
        if (!licenseValidator.o()) {
            throw new IllegalStateException("Invalid software license");
        }
    }

}
