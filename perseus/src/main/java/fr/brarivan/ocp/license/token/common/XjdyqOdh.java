/*
 * Record of one Duration, dqjdrbgo, returned by getDqjdrbgo.
 */
package fr.brarivan.ocp.license.token.common;

import java.time.Duration;

public record XjdyqOdh(Duration dqjdrbgo) {

	public Duration getDqjdrbgo() {
		return dqjdrbgo;
	}
}
