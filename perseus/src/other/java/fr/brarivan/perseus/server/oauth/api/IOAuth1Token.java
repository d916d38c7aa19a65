/*
 * Token value and secret, plus a flag telling access tokens from request tokens.
 */
package fr.brarivan.perseus.server.oauth.api;

public interface IOAuth1Token {

	String getToken();

	String getSecret();

	boolean isAccessToken();

}
