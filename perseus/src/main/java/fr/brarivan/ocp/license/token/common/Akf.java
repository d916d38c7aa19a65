/*
 * Record of one string, wpo; getWpo returns it as wpo() does.
 */
package fr.brarivan.ocp.license.token.common;

public record Akf(String wpo) {

	public String getWpo() {
		return wpo;
	}
}
