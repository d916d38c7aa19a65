/*
 * Turns any exception thrown while a GraphQL field is fetched into a single GraphQL error with a
 * localized message. The case is chosen from the exception type and the current Spring Security
 * authentication. An anonymous caller hitting an access denial, or a GraphQL error carrying status
 * 401, gets the unauthorized message with extensions. Any other caller hitting an access denial
 * gets the forbidden message. Everything else gets the generic unexpected-error message and is
 * logged with its cause, and the result future is already completed when returned.
 */
package fr.brarivan.ocp.infrastructure.graphql;

import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import graphql.GraphQLError;
import graphql.GraphqlErrorException;
import graphql.execution.DataFetcherExceptionHandler;
import graphql.execution.DataFetcherExceptionHandlerParameters;
import graphql.execution.DataFetcherExceptionHandlerResult;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class OE4SiGraphQLDataFetcherExceptionHandler implements DataFetcherExceptionHandler {

    private final Logger logger = LoggerFactory.getLogger(OE4SiGraphQLDataFetcherExceptionHandler.class);

    private final IOCPMessageService messageService;

    public OE4SiGraphQLDataFetcherExceptionHandler(IOCPMessageService messageService) {
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public CompletableFuture<DataFetcherExceptionHandlerResult> handleException(DataFetcherExceptionHandlerParameters handlerParameters) {
        // Default for the fallback branch; the two access branches replace it, so only the
        // unexpected case keeps this message, and it has no extensions.
        GraphQLError error = GraphQLError.newError()
                .message(this.messageService.unexpectedError())
                .build();

        Throwable throwable = handlerParameters.getException();
        if (this.isUnauthorized(throwable)) {
            this.logger.atWarn()
                    .setMessage("Execution of the GraphQL request failed since the user is not logged in")
                        .addKeyValue("path", handlerParameters.getPath())
                        .addKeyValue("sourceLocation", handlerParameters.getSourceLocation())
                        .log();
            // Only this branch adds extensions, the numeric statusCode 401 and a classification
            // string; the forbidden and fallback errors carry none.
            error = GraphQLError.newError()
                    .message(this.messageService.unauthorized())
                    .extensions(Map.of("statusCode", HttpStatus.UNAUTHORIZED.value(), "classification", "DataFetchingException"))
                    .build();
        } else if (this.isForbidden(throwable)) {
            this.logger.atWarn()
                    .setMessage("Execution of the GraphQL request failed since the user has not the necessary permissions")
                    .addKeyValue("path", handlerParameters.getPath())
                    .addKeyValue("sourceLocation", handlerParameters.getSourceLocation())
                    .log();
            error = GraphQLError.newError()
                    .message(this.messageService.forbidden())
                    .build();
        } else {
            // Only here is the throwable attached as the log cause, so a stack trace is logged
            // just for unexpected failures, while the two access branches log path and source
            // location only.
            this.logger.atWarn()
                    .setMessage("Execution of the GraphQL request failed")
                        .setCause(throwable)
                        .addKeyValue("path", handlerParameters.getPath())
                        .addKeyValue("sourceLocation", handlerParameters.getSourceLocation())
                        .log();
        }
        var result = DataFetcherExceptionHandlerResult.newResult()
                .error(error)
                .build();
        return CompletableFuture.completedFuture(result);
    }

	private boolean isUnauthorized(Throwable throwable) {
		// Both conditions must hold; with a null authentication the instanceof test is false, so
		// such a request never counts as unauthorized and an access denial falls through to
		// isForbidden instead.
		boolean isUnauthorized = SecurityContextHolder.getContext().getAuthentication() instanceof AnonymousAuthenticationToken;
		isUnauthorized = isUnauthorized && (throwable instanceof AccessDeniedException || isUnauthorizedGraphQLErrorException(throwable));
		return isUnauthorized;
	}

	/**
	 * Matches only when the extensions map holds statusCode equal to Integer 401: {statusCode:
	 * 401} matches, while {statusCode: "401"} or a Long 401 does not, because Objects.equals also
	 * compares the boxed types.
	 */
	private boolean isUnauthorizedGraphQLErrorException(Throwable throwable) {
		// @formatter:off
		return throwable instanceof GraphqlErrorException graphqlErrorException
				&& (graphqlErrorException.getExtensions() != null
					&& Objects.equals(graphqlErrorException.getExtensions().get("statusCode"), HttpStatus.UNAUTHORIZED.value()));
		// @formatter:on
	}

	private boolean isForbidden(Throwable throwable) {
		// Complement of the anonymous check, so it is true for any other token and also when no
		// authentication is set; unlike isUnauthorized it ignores GraphqlErrorException entirely.
		boolean isForbidden = !(SecurityContextHolder.getContext().getAuthentication() instanceof AnonymousAuthenticationToken);
		isForbidden = isForbidden && throwable instanceof AccessDeniedException;
		return isForbidden;
	}
}
