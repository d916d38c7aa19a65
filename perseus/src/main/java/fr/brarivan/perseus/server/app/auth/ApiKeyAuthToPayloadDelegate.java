/*
 * Turns an AuthenticationRequired exception that carries an API-key challenge into the results the
 * GraphQL layer returns. test selects this delegate only when the challenge is an
 * ApiKeyAuthenticationChallenge. toPayload and toErrorDataFetcherResult both cast the challenge to
 * that type, so they depend on test having returned true for the same exception first.
 */
package fr.brarivan.perseus.server.app.auth;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.auth.IAuthenticationRequiredHandlerDelegate;
import fr.brarivan.perseus.server.jama.app.graphql.ApiKeyGraphQLError;
import fr.brarivan.perseus.server.jama.app.graphql.ApiKeyUserAuthorizationPayload;
import fr.brarivan.perseus.server.jama.domain.auth.ApiKeyAuthenticationChallenge;

import graphql.execution.DataFetcherResult;
import graphql.language.SourceLocation;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

@Component
public class ApiKeyAuthToPayloadDelegate implements IAuthenticationRequiredHandlerDelegate {

	@Override
	public boolean test(AuthenticationRequired exception) {
		// A null challenge also gives false here, because instanceof is false for null.
		return exception.getChallenge() instanceof ApiKeyAuthenticationChallenge;
	}

	@Override
	public IPayload toPayload(AuthenticationRequired exception, UUID inputId) {
		ApiKeyAuthenticationChallenge challenge = (ApiKeyAuthenticationChallenge) exception.getChallenge();
		// The payload pairs the caller's input id with the server URL from the challenge and the
		// exception's friend.
		return new ApiKeyUserAuthorizationPayload(inputId, challenge.serverUrl(), exception.getFriend());
	}

	@Override
	public DataFetcherResult<?> toErrorDataFetcherResult(AuthenticationRequired exception) {
		ApiKeyAuthenticationChallenge challenge = (ApiKeyAuthenticationChallenge) exception.getChallenge();
		// The error carries the challenge message, the friend's key and the server URL, with line
		// and column both set to 0.
		return DataFetcherResult.newResult()
				.error(new ApiKeyGraphQLError(challenge.message(), exception.getFriend().key(), challenge.serverUrl(),
						new SourceLocation(0, 0)))
				.build();
	}

}
