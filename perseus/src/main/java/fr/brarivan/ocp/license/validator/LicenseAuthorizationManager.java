/*
 * Turns the validator's boolean answer into a Spring Security authorization decision for each web
 * request, ignoring both the authentication and the request context. The validator is asked again
 * on every call, so no answer is kept between requests.
 */
package fr.brarivan.ocp.license.validator;

import fr.brarivan.ocp.license.validator.api.OoOoO;
import fr.brarivan.ocp.license.validator.api.OoOoOoOoOoOo;

import java.util.Objects;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationResult;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;

/**
 * Grants or denies a request depending on whether the license validator
 * considers the license valid.
 */
public class LicenseAuthorizationManager implements OoOoOoOoOoOo {

    /**
     * Required; the constructor throws NullPointerException when given null.
     */
    private final OoOoO licenseValidator;

    public LicenseAuthorizationManager(OoOoO licenseValidator) {
        this.licenseValidator = Objects.requireNonNull(licenseValidator);
    }

    @Override
    public @Nullable AuthorizationResult authorize(Supplier<? extends @Nullable Authentication> authentication, RequestAuthorizationContext context) {
        boolean granted = licenseValidator.o();

        if (granted) {
            return new AuthorizationDecision(true);
        } else {
            return new AuthorizationDecision(false);
        }
    }
}
