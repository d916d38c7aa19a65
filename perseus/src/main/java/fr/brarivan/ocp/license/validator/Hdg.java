/*
 * Spring Security voter that grants access when the injected OoOoO's o() returns true and denies
 * it otherwise, never abstaining and ignoring the authentication, object and attributes. Both
 * supports methods return true, so it votes in every decision; under a unanimous manager a single
 * denial blocks access.
 */
package fr.brarivan.ocp.license.validator;

import fr.brarivan.ocp.license.validator.api.OoOoO;

import java.util.Collection;
import java.util.Objects;

import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;

/**
 * Grants access while the license validator considers the license valid, and denies it otherwise.
 */
public class Hdg implements AccessDecisionVoter<Object> {

	private final OoOoO licenseValidator;

	public Hdg(OoOoO licenseValidator) {
		this.licenseValidator = Objects.requireNonNull(licenseValidator);
	}

	@Override
	public boolean supports(ConfigAttribute attribute) {
		return true;
	}

	@Override
	public boolean supports(Class<?> clazz) {
		return true;
	}

	@Override
	public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
		// o() is asked again on each vote, so no earlier result is reused.
		if (this.licenseValidator.o()) {
			return ACCESS_GRANTED;
		}
		return ACCESS_DENIED;
	}
}
