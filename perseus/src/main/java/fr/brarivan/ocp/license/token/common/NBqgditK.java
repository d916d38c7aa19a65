/*
 * Record of two strings, azzjdQh and thkqurid, each with a get accessor.
 */
package fr.brarivan.ocp.license.token.common;

public record NBqgditK(String azzjdQh, String thkqurid) {

	public String getAzzjdQh() {
		return azzjdQh;
	}

	public String getThkqurid() {
		return thkqurid;
	}
}
