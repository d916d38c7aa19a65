/*
 * Record of two Instants, sduq and qsofg, each with a get accessor.
 */
package fr.brarivan.ocp.license.token.common;

import java.time.Instant;

public record Fkai(Instant sduq, Instant qsofg) {

	public Instant getSduq() {
		return sduq;
	}

	public Instant getQsofg() {
		return qsofg;
	}
}
