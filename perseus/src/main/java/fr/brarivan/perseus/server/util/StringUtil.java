package fr.brarivan.perseus.server.util;

/**
 * String helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * @return the first {@code maxLength} characters of {@code s}, or {@code s} itself when it is not
	 *         longer (null stays null)
	 */
	public static String truncate(String s, int maxLength) {
		if (s == null || s.length() <= maxLength) {
			return s;
		}
		return s.substring(0, Math.max(0, maxLength));
	}

}
