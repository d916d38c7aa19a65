/*
 * Turns authentication-required failures raised while fetching GraphQL data into GraphQL errors
 * that carry what the client needs to authenticate. The exception is first unwrapped from a
 * reflective invocation. Its challenge is then matched against the OAuth 1, Basic and API-key
 * types, and each match yields a one-error result that is already completed. Any other exception,
 * or a challenge of another type, goes to the inherited handler unchanged.
 */
package fr.brarivan.perseus.server.app.graphql;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.auth.BasicAuthenticationChallenge;
import fr.brarivan.perseus.server.common.auth.IAuthenticationChallenge;
import fr.brarivan.perseus.server.jama.app.graphql.ApiKeyGraphQLError;
import fr.brarivan.perseus.server.jama.domain.auth.ApiKeyAuthenticationChallenge;
import fr.brarivan.perseus.server.oauth.api.OAuth1AuthenticationChallenge;
import fr.brarivan.perseus.server.oauth.app.auth.BasicAuthGraphQLError;
import fr.brarivan.perseus.server.oauth.app.auth.OAuthTokenGraphQLError;

import graphql.GraphQLError;
import graphql.execution.DataFetcherExceptionHandlerParameters;
import graphql.execution.DataFetcherExceptionHandlerResult;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CompletableFuture;

import org.eclipse.sirius.web.infrastructure.configuration.graphql.GraphQLDataFetcherExceptionHandler;
import org.springframework.stereotype.Component;

/**
 * Extension of base class that captures {@link AuthenticationRequired} exceptions.
 */
@Component
public class AuthRequiredDataFetcherExceptionHandler extends GraphQLDataFetcherExceptionHandler {

	@Override
	public CompletableFuture<DataFetcherExceptionHandlerResult> handleException(DataFetcherExceptionHandlerParameters handlerParameters) {
		Throwable t = handlerParameters.getException();
		if (t instanceof InvocationTargetException) { // unwrapping is needed when the error is thrown in a method.
			// Only one level is unwrapped, so a cause that is itself wrapped will not match the
			// check below and reaches the inherited handler.
			t = ((InvocationTargetException)t).getCause();
		}
		// The three branches are tried in order and each one returns. A challenge that matches
		// none of them falls through to the call at the end.
		if (t instanceof AuthenticationRequired e) {
			IAuthenticationChallenge challenge = e.getChallenge();
			if (challenge instanceof OAuth1AuthenticationChallenge oauth1Challenge) {
				// The error carries the URL where the user authorizes the token. It also carries
				// the field's source location, which ties the error to the query.
				GraphQLError error = new OAuthTokenGraphQLError(e.getMessage(), oauth1Challenge.userAuthorizationURL(), handlerParameters.getSourceLocation());
				DataFetcherExceptionHandlerResult result = DataFetcherExceptionHandlerResult.newResult().error(error).build();
				return CompletableFuture.completedFuture(result);
			}
			if (challenge instanceof BasicAuthenticationChallenge basicChallenge) {
				// The Basic error carries the key of the exception's friend and the realm,
				// alongside the exception message.
				GraphQLError error = new BasicAuthGraphQLError(e.getMessage(), e.getFriend().key(), basicChallenge.realm(), handlerParameters.getSourceLocation());
				DataFetcherExceptionHandlerResult result = DataFetcherExceptionHandlerResult.newResult().error(error).build();
				return CompletableFuture.completedFuture(result);
			}
			if (challenge instanceof ApiKeyAuthenticationChallenge apiKeyChallenge) {
				// Unlike the other branches, the message comes from the challenge rather than the
				// exception. The server URL is passed along too.
				GraphQLError error = new ApiKeyGraphQLError(apiKeyChallenge.message(), e.getFriend().key(), apiKeyChallenge.serverUrl(), handlerParameters.getSourceLocation());
				DataFetcherExceptionHandlerResult result = DataFetcherExceptionHandlerResult.newResult().error(error).build();
				return CompletableFuture.completedFuture(result);
			}
		}
		// Reached for non-authentication failures and for challenge types that none of the
		// branches above recognize.
		return super.handleException(handlerParameters);
	}

}
