package fr.brarivan.perseus.server.oslc.api;

/**
 * An OSLC catalog or service provider could not be read from a friend.
 */
public class LookupException extends Exception {

	private static final long serialVersionUID = 1L;

	public LookupException(String message) {
		super(message);
	}
}
