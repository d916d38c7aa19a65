/*
 * Turns an AuthenticationRequired exception that carries a PAT challenge into the results the
 * GraphQL layer returns. test selects this delegate only when the challenge is a
 * PATAuthenticationChallenge. toPayload and toErrorDataFetcherResult both cast the challenge to
 * that type, so they depend on test having returned true for the same exception first.
 */
package fr.brarivan.perseus.server.app.auth;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.auth.IAuthenticationRequiredHandlerDelegate;
import fr.brarivan.perseus.server.polarion.app.graphql.PATGraphQLError;
import fr.brarivan.perseus.server.polarion.app.graphql.PATUserAuthorizationPayload;
import fr.brarivan.perseus.server.polarion.domain.auth.PATAuthenticationChallenge;

import graphql.execution.DataFetcherResult;
import graphql.language.SourceLocation;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

@Component
public class PATAuthToPayloadDelegate implements IAuthenticationRequiredHandlerDelegate {

	@Override
	public boolean test(AuthenticationRequired exception) {
		// A null challenge also gives false here, because instanceof is false for null.
		return exception.getChallenge() instanceof PATAuthenticationChallenge;
	}

	@Override
	public IPayload toPayload(AuthenticationRequired exception, UUID inputId) {
		PATAuthenticationChallenge challenge = (PATAuthenticationChallenge) exception.getChallenge();
		return new PATUserAuthorizationPayload(inputId, challenge.serverUrl(), exception.getFriend());
	}

	@Override
	public DataFetcherResult<?> toErrorDataFetcherResult(AuthenticationRequired exception) {
		PATAuthenticationChallenge challenge = (PATAuthenticationChallenge) exception.getChallenge();
		// The error carries the challenge message, the friend's key and the server URL, with line
		// and column both set to 0.
		return DataFetcherResult.newResult()
				.error(new PATGraphQLError(challenge.message(), exception.getFriend().key(), challenge.serverUrl(),
						new SourceLocation(0, 0)))
				.build();
	}

}
