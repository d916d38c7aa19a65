/*
 * Record of one int, aazg, returned by getAazg.
 */
package fr.brarivan.ocp.license.token.common;

public record Oodsdh(int aazg) {

	public int getAazg() {
		return aazg;
	}
}
