/*
 * Converts AuthenticationRequired exceptions that carry an OAuth1AuthenticationChallenge into
 * GraphQL responses. test picks this delegate by the challenge type. toPayload returns a payload
 * holding the user-authorization URL for a mutation result, and toErrorDataFetcherResult returns
 * that URL inside an OAuthTokenGraphQLError. Both conversion methods cast the challenge, so they
 * assume test accepted the exception.
 */
package fr.brarivan.perseus.server.oauth.app.auth;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.auth.IAuthenticationRequiredHandlerDelegate;
import fr.brarivan.perseus.server.oauth.api.OAuth1AuthenticationChallenge;
import fr.brarivan.perseus.server.oauth.app.graphql.OAuthUserAuthorizationPayload;

import graphql.execution.DataFetcherResult;
import graphql.language.SourceLocation;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

@Component
public class OAuth1UserAuthToPayloadDelegate implements IAuthenticationRequiredHandlerDelegate {

	@Override
	public boolean test(AuthenticationRequired exception) {
		return exception.getChallenge() instanceof OAuth1AuthenticationChallenge;
	}

	@Override
	public IPayload toPayload(AuthenticationRequired exception, UUID inputId) {
		// The cast fails with ClassCastException for any other challenge type.
		OAuth1AuthenticationChallenge OAuthChallenge = (OAuth1AuthenticationChallenge) exception.getChallenge();

		return new OAuthUserAuthorizationPayload(inputId, OAuthChallenge.userAuthorizationURL(), exception.getFriend());
	}

	@Override
	public DataFetcherResult<?> toErrorDataFetcherResult(AuthenticationRequired exception) {
		OAuth1AuthenticationChallenge OAuthChallenge = (OAuth1AuthenticationChallenge) exception.getChallenge();

		return DataFetcherResult.newResult()
				.error(new OAuthTokenGraphQLError(OAuthChallenge.message(), OAuthChallenge.userAuthorizationURL(),
						new SourceLocation(0, 0)))
				.build();
	}

}
