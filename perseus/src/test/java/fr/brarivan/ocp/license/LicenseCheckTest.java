/*
 * Tests the user key generator and the licence startup check, which both read the JVM-wide
 * "ocp.license.key" system property. The generator's main is run with System.out captured, so its
 * printed text is the result under test. The check is built over a validator whose single voter
 * answers OOOOOOOOOO.Oo for any token. The property is cleared after each test, so every test
 * starts with no key set.
 */
package fr.brarivan.ocp.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import fr.brarivan.ocp.license.userkey.generator.UserKeyGenerator;
import fr.brarivan.ocp.license.validator.LicenseStartupCheck;
import fr.brarivan.ocp.license.validator.LicenseValidator;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OOOOOOOOOO;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The user key and the licence check: keys are arbitrary strings that the check refuses.
 */
public class LicenseCheckTest {

	/**
	 * The property is global to the JVM, so a key set here would otherwise reach the next test's
	 * generator or check.
	 */
	@AfterEach
	public void clearKey() {
		System.clearProperty("ocp.license.key");
	}

	private String runUserKeyGenerator() {
		// The real stream is kept and put back in the finally block, so a throwing main never
		// leaves later output going to the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			UserKeyGenerator.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// trim drops the line separator a println adds, so a run that printed nothing gives an
		// empty string.
		return printed.toString().trim();
	}

	@Test
	public void printsTheEncryptedUserKeyOnlyForAFoundLicenceKey() {
		// No property is set yet, because clearKey ran after any earlier test, and the generator
		// prints nothing.
		assertThat(this.runUserKeyGenerator()).isEmpty();

		System.setProperty("ocp.license.key", "not-a-licence");
		String userKey = this.runUserKeyGenerator();
		// one RSA-2048 block, so 256 bytes once decoded, and no plain text of the key
		assertThat(Base64.getDecoder().decode(userKey)).hasSize(256);
		assertThat(userKey).doesNotContain("not-a-licence");
	}

	@Test
	public void theStartupCheckRefusesWithoutALicenceAndWithAKeyItCannotRead() {
		// The voter ignores its token, yet the check still refuses while no key is set.
		LicenseValidator validator = new LicenseValidator(List.of(token -> OOOOOOOOOO.Oo));
		LicenseStartupCheck check = new LicenseStartupCheck(validator);
		assertThatThrownBy(check::run).hasMessage("Invalid software license");

		// Once a key is set, the validator's o() and its validation of that same key both answer
		// false, and run keeps refusing with the same message.
		System.setProperty("ocp.license.key", "some-key");
		assertThat(validator.o()).isFalse();
		assertThat(validator.isLicenseKeyValid("some-key")).isFalse();
		assertThatThrownBy(check::run).hasMessage("Invalid software license");
	}
}
