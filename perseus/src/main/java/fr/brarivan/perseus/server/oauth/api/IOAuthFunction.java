/*
 * Callback that computes a value from an OAuthAccessor and may fail with an OAuth or an invocation
 * error.
 */
package fr.brarivan.perseus.server.oauth.api;

import java.lang.reflect.InvocationTargetException;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;

public interface IOAuthFunction<T> {
	T apply(OAuthAccessor oAuthAccessor)
			throws InvocationTargetException, OAuthException;
}
