package fr.brarivan.perseus.server.oslc.messages;

/**
 * Contains all the messages bundle keys used in this application.
 *
 */
public final class MessageKeys {

	/** bundle key for error message telling that a given friend was not found in the configured friends list. */
	public static final String FRIEND_NOT_FOUND = "friend.not.found";
	/** bundle key for error message telling that the OSLC integration is not properly configured (lookup failed). */
	public static final String OSLC_LINKING_NO_PROJECT_CONFIG = "oslclinking.no.project.config";
	/** bundle key for error message telling list selection from a Catalog is not supported yet. */
	public static final String FRIEND_CATALOG_UNSUPPORTED = "friend.catalog.unsupported";
	/**
	 * bundle key for error message telling we cannot discover the underlying services for a friend (using its
	 * serviceProvider document).
	 */
	public static final String FRIEND_SP_UNSUPPORTED = "friend.serviceprovider.unsupported";
	/** bundle key for error message telling the configured friend does not support the compact usage. */
	public static final String COMPACT_UNSUPPORTED = "compact.unsupported";
}
