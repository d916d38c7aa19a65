/*
 * Declares how an AuthenticationRequired failure becomes either a payload for a representation or
 * a GraphQL error result; the inherited predicate tests whether a delegate applies to a given
 * exception.
 */
package fr.brarivan.perseus.server.common.auth;

import graphql.execution.DataFetcherResult;

import java.util.UUID;
import java.util.function.Predicate;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Describes how to handle {@link AuthenticationRequired} for specific GraphQL operations.
 * 
 *
 */
public interface IAuthenticationRequiredHandlerDelegate extends Predicate<AuthenticationRequired> {

	IPayload toPayload(AuthenticationRequired exception, UUID representationId);
	
	DataFetcherResult<?> toErrorDataFetcherResult(AuthenticationRequired exception);

}
