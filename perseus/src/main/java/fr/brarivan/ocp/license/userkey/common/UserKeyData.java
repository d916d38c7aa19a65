package fr.brarivan.ocp.license.userkey.common;

import java.util.Objects;

/**
 * The actual user key data.
 * 
 */
public class UserKeyData {
	/**
	 * Both parts stay null when built with the empty constructor, so the getters may return null.
	 */
	private String keyPartOne;
	private String keyPartTwo;

	/**
	 * Empty constructor.
	 */
	public UserKeyData() {
	}

	/**
	 * A new user key data with given key parts.
	 * 
	 * @param keyPartOne
	 *            first part of the key.
	 * @param keyPartTwo
	 *            second part of the key.
	 */
	public UserKeyData(String keyPartOne, String keyPartTwo) {
		// Null parts fail at once with NullPointerException; empty strings are accepted.
		this.keyPartOne = Objects.requireNonNull(keyPartOne);
		this.keyPartTwo = Objects.requireNonNull(keyPartTwo);
	}

	/**
	 * Returns the first part of the key.
	 * 
	 * @return the first part of the key.
	 */
	public String getKeyPartOne() {
		return keyPartOne;
	}

	/**
	 * Returns the second part of the key.
	 * 
	 * @return the second part of the key.
	 */
	public String getKeyPartTwo() {
		return keyPartTwo;
	}
}
