package fr.brarivan.perseus.server.common.representations;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Utilities class to treat Perseus representation ids.
 *
 */
public final class PerseusRepresentationUtils {
	/** The model regexp. */
	private static final String MODEL_REGEXP = "([1-9][0-9]*)";

	/**
	 * The model pattern format. %d <=> model identifier. The model id is the representation id: equality between them
	 */
	private static final String MODEL_PATTERN = "%d";

	/** The model object regexp. */
	private static final String MODEL_OBJECT_REGEXP = "([1-9][0-9]*)-(.+)";

	/**
	 * The model object pattern format. %d <=> model identifier. %s <=> the model object identifier. The
	 * model object id is composed like that: modelId-modelObjectId.
	 */
	private static final String MODEL_OBJECT_PATTERN = "%d-%s";

	/**
	 * Checks if is a valid model representation id.
	 *
	 * @param representationId the representation id to check
	 * @return true, if is it a valid model representation id
	 */
	public static boolean isModelRepId(String representationId) {
		// Whole-string match: a positive integer without a leading zero, e.g. "42" matches but
		// "042", "0" and "42-x" do not.
		return representationId.matches(MODEL_REGEXP);
	}

	/**
	 * Checks if is a valid model object representation id.
	 *
	 * @param representationId the representation id to check
	 * @return true, if is it a valid model object representation id
	 */
	public static boolean isModelObjectRepId(String representationId) {
		// Whole-string match of "modelId-objectId" with a non-empty object part, e.g. "12-abc";
		// the object part may itself contain dashes.
		return representationId.matches(MODEL_OBJECT_REGEXP);
	}

	/**
	 * Transform a given model Id into a Perseus representation Id.
	 * 
	 * @param modelId the given model Id
	 * @return the corresponding Perseus representation Id
	 */
	public static String toModelRepId(long modelId) {
		// The model representation id is the model id in decimal, e.g. 42 gives "42"; a value
		// below 1 yields an id that isModelRepId rejects.
		return String.format(MODEL_PATTERN, modelId);
	}

	/**
	 * Transform a given model Id and a model object Id into a Perseus representation Id.
	 * 
	 * @param modelId the given model Id
	 * @param modelObjectId given model object Id
	 * @return the corresponding Perseus representation Id
	 */
	public static String toModelObjectRepId(long modelId, String modelObjectId) {
		// e.g. (12, "a-b") gives "12-a-b"; getModelObjectId returns "a-b" because the first group
		// allows no dash.
		return String.format(MODEL_OBJECT_PATTERN, modelId, modelObjectId);
	}

	/**
	 * Get the model id from the representation id.
	 *
	 * @param representationId the given representation id the model id will be extracted from
	 * @return the id of the model
	 */
	public static long getModelId(String representationId) {
		// Firstly, try to get the pattern of the model representation id.
		Pattern pattern = Pattern.compile(MODEL_REGEXP);
		// The plain model form is tried first, so "42" is read as a model id and never as a model
		// object id.
		Matcher matcher = pattern.matcher(representationId);
		if (matcher.matches()) {
			// Long.valueOf throws NumberFormatException when the digits exceed the long range.
			return Long.valueOf(matcher.group(1));
		}

		// Secondly, try to get the pattern of the model object representation id.
		pattern = Pattern.compile(MODEL_OBJECT_REGEXP);
		matcher = pattern.matcher(representationId);
		// find() rather than matches(): the pattern can start anywhere, so "x12-a" yields 12 even
		// though isModelObjectRepId rejects it.
		if (matcher.find()) {
			return Long.valueOf(matcher.group(1));
		}
		// Last case, either the pattern is not recognized or the representation id is not known.
		throw new IllegalArgumentException(
				String.format("%s in not a recognized model/model object representation id", representationId));
	}

	/**
	 * Get the model object id from its representation id.
	 *
	 * @param representationId the given representation id the model object id will be extracted from
	 * @return the model object id as string
	 */
	public static String getModelObjectId(String representationId) {
		final Pattern pattern = Pattern.compile(MODEL_OBJECT_REGEXP);
		final Matcher matcher = pattern.matcher(representationId);
		// Unlike getModelId, the whole string must match here, so "x12-a" is refused.
		if (matcher.matches()) {
			return matcher.group(2);
		}
		throw new IllegalArgumentException(
				String.format("%s in not a recognized model object representation id", representationId));
	}

}
