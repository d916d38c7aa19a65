package fr.brarivan.perseus.server.common.auth;

/**
 * An exception to signal missing authentication for a given {@link FriendDescriptor}.
 * <p>
 * User code may catch this exception and specific the appropriate credentials for the given {@link #getFriend() friend} then retry
 * the original code.
 * </p>
 */
public class AuthenticationRequired extends Exception {

	private static final long serialVersionUID = -6002056067278123794L;

	private final IAuthenticationChallenge challenge;
	private final FriendDescriptor friend;

	public AuthenticationRequired(IAuthenticationChallenge challenge, FriendDescriptor friend) {
		// The challenge message becomes the exception message, so challenge must not be null.
		super(challenge.message());
		this.challenge = challenge;
		this.friend = friend;
	}

	/**
	 * Lets callers see which credentials are required before retrying.
	 */
	public IAuthenticationChallenge getChallenge() {
		return challenge;
	}

	public FriendDescriptor getFriend() {
		return friend;
	}

}
