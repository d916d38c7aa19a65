/*
 * Turns an AuthenticationRequired outcome either into an IPayload tied to a UUID or into a GraphQL
 * DataFetcherResult carrying errors.
 */
package fr.brarivan.perseus.server.oauth.api;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;

import graphql.execution.DataFetcherResult;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public interface IAuthenticationRequiredHandler {

	IPayload toPayload(AuthenticationRequired authenticationRequired, UUID id);

	<T> DataFetcherResult<T> toErrorDataFetcherResult(AuthenticationRequired authenticationRequired);
}
