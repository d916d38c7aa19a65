/*
 * Record of a list of Mqptnwvzm records, returned as held by getQkaurhs.
 */
package fr.brarivan.ocp.license.token.common;

import java.util.List;

public record MmmmMmm(List<Mqptnwvzm> qkaurhs) {

	public List<Mqptnwvzm> getQkaurhs() {
		return qkaurhs;
	}
}
