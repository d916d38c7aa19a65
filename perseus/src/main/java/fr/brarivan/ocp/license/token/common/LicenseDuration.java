package fr.brarivan.ocp.license.token.common;

import java.time.Duration;
import java.util.Objects;

/**
 * The lifetime of the token.
 */
public class LicenseDuration {
	/**
	 * The token lifetime.
	 */
	private Duration duration;

	public LicenseDuration() {
		// For serialization purposes
	}

	/**
	 * A null duration is rejected; zero and negative durations are stored unchanged.
	 */
	public LicenseDuration(Duration duration) {
		this.duration = Objects.requireNonNull(duration);
	}

	public Duration getDuration() {
		return duration;
	}
}
