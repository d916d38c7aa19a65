/*
 * Shortens long labels for display by cutting out their middle.
 */
package fr.brarivan.perseus.server.common;

public final class LabelUtil {

	private static final int LENGTH_THRESHOLD = 50;

	public static String getTruncatedLabel(String label) {
		String result = label;
		if (label.length() > LENGTH_THRESHOLD) {
			// Any label longer than 50 chars becomes its first 24 chars, then "...", then its last
			// 25, so 52 chars in all.
			result = label.substring(0, LENGTH_THRESHOLD / 2 - 1) + "..." + label.substring(label.length() - (LENGTH_THRESHOLD / 2));
		}
		return result;
	}

}
