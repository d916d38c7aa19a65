package fr.brarivan.perseus.server.common;

import org.springframework.stereotype.Component;

/**
 * This class ensure that the user input is correctly sanitized so that no SQL injection happens.
 * It must be used to protect before to use potentially dangerous char on wildcard, or to add wildcard before and after, when doing a
 * like.
 *
 */
@Component
public class LikePatternSanitizer {

	/**
	 * Sanitize the pattern to search. 
	 * @param pattern the pattern to search
	 * @return The same pattern with the LIKE wildcard and escape characters escaped
	 */
	public String sanitize(String pattern) {
		// Prefixes each '%', '_' and backslash with a backslash, e.g. "a_b%" becomes "a\_b\%"; the
		// backslash itself is escaped so a user-typed one cannot act as an escape.
		return pattern.replaceAll("([\\%_\\\\])", "\\\\$1");
	}

	/**
	 * Must match the escape character used by sanitize, and be declared as the ESCAPE of the LIKE
	 * clause.
	 */
	public char getEscape() {
		return '\\';
	}
	
}
