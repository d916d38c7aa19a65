/*
 * Record of a string and a list of strings; getXkoorho returns the xkoorh list.
 */
package fr.brarivan.ocp.license.token.common;

import java.util.List;

public record Mqptnwvzm(String maodbru, List<String> xkoorh) {

	public String getMaodbru() {
		return maodbru;
	}

	public List<String> getXkoorho() {
		return xkoorh;
	}
}
