package fr.brarivan.ocp.license.validator;

import fr.brarivan.ocp.license.common.LicenseKeyReader;
import fr.brarivan.ocp.license.token.common.Odkje;
import fr.brarivan.ocp.license.validator.api.LicenseCheck;
import fr.brarivan.ocp.license.validator.api.LicenseKeyValidator;
import fr.brarivan.ocp.license.validator.api.OoOoO;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OOOOOOOOOO;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OoooOooO;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * The license validator: the license key that {@link LicenseKeyReader} finds must yield a license
 * token that no voter refuses.
 */
@Service
public class LicenseValidator implements OoOoO, LicenseCheck, LicenseKeyValidator {

	private final List<OoooOooO> voters;

	public LicenseValidator(List<OoooOooO> voters) {
		this.voters = Objects.requireNonNull(voters);
	}

	@Override
	public boolean o() {
		return new LicenseKeyReader().readLicenseKey().map(this::isLicenseKeyValid).orElse(false);
	}

	@Override
	public boolean isValid() {
		return this.o();
	}

	@Override
	public boolean isLicenseKeyValid(String licenseKey) {
		return this.readToken(licenseKey)
				.map(token -> this.voters.stream().noneMatch(voter -> voter.o(token) == OOOOOOOOOO.oO))
				.orElse(false);
	}

	/**
	 * A license key is a token signed by the license issuer. This build holds no key to verify such
	 * a signature, so no token is read from any key, and every key is refused.
	 */
	private Optional<Odkje> readToken(String licenseKey) {
		return Optional.empty();
	}
}
