package fr.brarivan.perseus.server.common.representations;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains helper functions to extract information about model and object
 * representations
 *
 */
public final class PerseusRepresentationUtils {

	/**
	 * Model ids start with a non-zero digit, so "0" and "012" are never model ids.
	 */
	private static final String MODEL_REGEXP = "([1-9][0-9]*)";
	private static final String MODEL_PATTERN = "%d";
	/**
	 * A model object id is the model id, a tilde, then any non-empty rest; "12~a~b" gives object
	 * id "a~b".
	 */
	private static final String MODEL_OBJECT_REGEXP = "([1-9][0-9]*)~(.+)";
	private static final String MODEL_OBJECT_PATTERN = "%d~%s";

	/**
	 * Checks if the given representation id is a model id
	 *
	 * @param representationId
	 *            the string to check
	 * @return true if the given string is a model id, false otherwise
	 */
	public static boolean isModelRepId(String representationId) {
		// String.matches needs the whole id to match, so "12~x" is not a model id.
		return representationId.matches(MODEL_REGEXP);
	}

	/**
	 * checks if the given representation id is a model object id
	 *
	 * @param representationId
	 *            the string to check
	 * @return true if the given string is a model object id, false otherwise
	 */
	public static boolean isModelObjectRepId(String representationId) {
		return representationId.matches(MODEL_OBJECT_REGEXP);
	}

	/**
	 * Generates a model representation id
	 *
	 * @param modelId
	 * @return the generated string
	 */
	public static String toModelRepId(long modelId) {
		// Zero or negative ids give strings like "0" or "-3" that isModelRepId rejects.
		return String.format(MODEL_PATTERN, modelId);
	}

	/**
	 * generates a model object representation id
	 *
	 * @param modelId
	 * @param modelObjectId
	 * @return the generated string
	 */
	public static String toModelObjectRepId(long modelId, String modelObjectId) {
		// Round-trips with getModelObjectId only when modelId is positive and modelObjectId is
		// non-empty.
		return String.format(MODEL_OBJECT_PATTERN, modelId, modelObjectId);
	}

	/**
	 * Extracts a model id from the given string
	 *
	 * @param representationId
	 *            the string to extract model id from
	 * @return model id
	 */
	public static long getModelId(String representationId) {
		Pattern pattern = Pattern.compile(MODEL_REGEXP);
		Matcher matcher = pattern.matcher(representationId);
		if (matcher.matches()) {
			// Long.valueOf throws NumberFormatException when the digits exceed the long range.
			return Long.valueOf(matcher.group(1));
		}
		pattern = Pattern.compile(MODEL_OBJECT_REGEXP);
		matcher = pattern.matcher(representationId);
		// The second regex has no anchors and find() is used, so "x5~y" still yields 5.
		if (matcher.find()) {
			return Long.valueOf(matcher.group(1));
		}
		throw new IllegalArgumentException(
				String.format("%s is not a recognized model/model object representation id", representationId));
	}

	/**
	 * extracts a model object id from the given string
	 *
	 * @param representationId
	 *            the string to extract model object id from
	 * @return the model object id
	 */
	public static String getModelObjectId(String representationId) {
		Pattern pattern = Pattern.compile(MODEL_OBJECT_REGEXP);
		Matcher matcher = pattern.matcher(representationId);
		if (matcher.matches()) {
			return matcher.group(2);
		}
		throw new IllegalArgumentException(
				String.format("%s is not a recognized model object representation id", representationId));
	}
}
