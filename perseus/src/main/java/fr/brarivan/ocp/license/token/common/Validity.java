package fr.brarivan.ocp.license.token.common;

import java.time.Instant;
import java.util.Objects;

/**
 * The validity period of the token: it should not be used before the specified
 * notbefore date, and it cannot be used after the specified notafter date.
 */
public class Validity {
	private Instant notBefore;
	private Instant notAfter;

	public Validity() {
		// For serialization purposes
	}

	/**
	 * Neither bound may be null. Nothing checks that notBefore precedes notAfter, so an inverted
	 * period is accepted as given.
	 */
	public Validity(Instant notBefore, Instant notAfter) {
		this.notBefore = Objects.requireNonNull(notBefore);
		this.notAfter = Objects.requireNonNull(notAfter);
	}

	public Instant getNotBefore() {
		return notBefore;
	}

	public Instant getNotAfter() {
		return notAfter;
	}
}
