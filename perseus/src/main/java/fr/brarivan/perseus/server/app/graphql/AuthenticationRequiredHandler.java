/*
 * Routes authentication-required failures to the first injected delegate whose test accepts the
 * exception. The result is either a mutation payload or a GraphQL data fetcher result. Both
 * methods use the same first-match lookup, so when several delegates accept an exception, their
 * order decides which one handles it.
 */
package fr.brarivan.perseus.server.app.graphql;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.auth.IAuthenticationRequiredHandlerDelegate;
import fr.brarivan.perseus.server.oauth.api.IAuthenticationRequiredHandler;

import graphql.execution.DataFetcherResult;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

/**
 * Service globalizing several delegate instances handling different types of authentication friends.
 */
@Component
public class AuthenticationRequiredHandler implements IAuthenticationRequiredHandler {

	/**
	 * Holds the injected delegate beans; iteration order sets precedence.
	 */
	private final List<IAuthenticationRequiredHandlerDelegate> delegates;


	public AuthenticationRequiredHandler(List<IAuthenticationRequiredHandlerDelegate> delegates) {
		this.delegates = Objects.requireNonNull(delegates);
	}

	@Override
	public IPayload toPayload(AuthenticationRequired exception, UUID inputId) {
		// If no delegate accepts the exception, it falls back to a plain error payload holding the
		// exception message, so an unhandled type still produces a payload.
		return this.delegates.stream()
				.filter(delegate -> delegate.test(exception))
				.findFirst()
				.map(delegate -> delegate.toPayload(exception, inputId))
				.orElseGet(() -> new ErrorPayload(inputId, exception.getMessage()));
	}

	@SuppressWarnings("unchecked")
	public <T> DataFetcherResult<T> toErrorDataFetcherResult(AuthenticationRequired exception) {
		// Unlike toPayload, this has no fallback: an exception that no delegate accepts raises
		// IllegalStateException. The cast is unchecked, so the caller's T is not verified.
		return this.delegates.stream()
				.filter(delegate -> delegate.test(exception))
				.findFirst()
				.map(delegate -> (DataFetcherResult<T>) delegate.toErrorDataFetcherResult(exception))
				.orElseThrow(() -> new IllegalStateException());
	}

}
