package fr.brarivan.perseus.server.common.auth;

/**
 * Abstract something that require authentication.
 *
 * Its {@link #message()} should not disclose any secrets as it can be reported to GraphQL clients as-is.
 *
 */
public interface IAuthenticationChallenge {

	/**
	 * May be reported to GraphQL clients unchanged, so it must not contain secrets.
	 */
	String message();

}
