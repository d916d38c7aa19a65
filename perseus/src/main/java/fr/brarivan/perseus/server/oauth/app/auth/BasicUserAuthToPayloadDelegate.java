/*
 * Converts AuthenticationRequired exceptions that carry a BasicAuthenticationChallenge into
 * GraphQL responses. test picks this delegate by the challenge type. toPayload builds a
 * basic-authorization payload for a mutation result, and toErrorDataFetcherResult wraps a
 * BasicAuthGraphQLError instead. Both conversion methods cast the challenge, so they rely on test
 * having returned true first.
 */
package fr.brarivan.perseus.server.oauth.app.auth;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.auth.BasicAuthenticationChallenge;
import fr.brarivan.perseus.server.common.auth.IAuthenticationRequiredHandlerDelegate;
import fr.brarivan.perseus.server.oauth.app.graphql.BasicUserAuthorizationPayload;

import graphql.execution.DataFetcherResult;
import graphql.language.SourceLocation;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

@Component
public class BasicUserAuthToPayloadDelegate implements IAuthenticationRequiredHandlerDelegate {

	@Override
	public boolean test(AuthenticationRequired exception) {
		return exception.getChallenge() instanceof BasicAuthenticationChallenge;
	}

	@Override
	public IPayload toPayload(AuthenticationRequired exception, UUID inputId) {
		// This cast throws ClassCastException if the challenge is not basic authentication, which
		// is why test must accept the exception first.
		var basicAuthChallenge = (BasicAuthenticationChallenge) exception.getChallenge();
		return new BasicUserAuthorizationPayload(inputId, basicAuthChallenge.realm(), exception.getFriend());
	}

	@Override
	public DataFetcherResult<?> toErrorDataFetcherResult(AuthenticationRequired exception) {
		BasicAuthenticationChallenge basicAuthChallenge = (BasicAuthenticationChallenge) exception.getChallenge();

		return DataFetcherResult.newResult()
				.error(new BasicAuthGraphQLError(basicAuthChallenge.message(), exception.getFriend().key(),
						basicAuthChallenge.realm(), new SourceLocation(0, 0)))
				.build();
	}

}
