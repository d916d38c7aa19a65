/*
 * Runs GraphQL resolver work through suppliers and turns Spring Security access denials into
 * fallback results instead of letting them escape. Each wrap method starts from a fallback value
 * (an error payload carrying the unauthorized message, an empty list, optional or connection),
 * then replaces it with the supplier's result. If the supplier throws AccessDeniedException, the
 * fallback is returned. The shared handler logs the denial and, for anonymous requests, rethrows
 * it as an authentication failure. Only exceptions thrown while calling the supplier are caught;
 * errors emitted later by a returned Flux or Mono pass through untouched.
 */
package fr.brarivan.ocp.application.permissions.services;

import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import graphql.relay.Connection;
import graphql.relay.DefaultConnection;
import graphql.relay.PageInfo;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.graphql.dto.PageInfoWithCount;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class PermissionWrapper implements IExceptionWrapper {
    private final Logger logger = LoggerFactory.getLogger(PermissionWrapper.class);

    private final IOCPMessageService messageService;

    public PermissionWrapper(IOCPMessageService messageService) {
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public Flux<IPayload> wrapFlux(Supplier<Flux<IPayload>> payloadFluxSupplier, IInput input) {
        // The fallback carries the input id so the client can match the error to its request; it
        // is kept only when an authenticated caller is denied.
        Flux<IPayload> output = Flux.just(new ErrorPayload(input.id(), this.messageService.unauthorized()));
        try {
            output = payloadFluxSupplier.get();
        } catch (AccessDeniedException exception) {
            handleAccessDeniedException(exception);
        }
        return output;
    }

    @Override
    public IPayload wrap(Supplier<IPayload> payloadSupplier, IInput input) {
        // Same fallback rule as the reactive variants, for a single synchronous payload.
        IPayload output = new ErrorPayload(input.id(), this.messageService.unauthorized());
        try {
            output = payloadSupplier.get();
        } catch (AccessDeniedException exception) {
            handleAccessDeniedException(exception);
        }
        return output;
    }

    @Override
    public <T> List<T> wrapList(Supplier<List<T>> objectListSupplier) {
        // A denied list query yields an empty list, which looks the same as having no results.
        List<T> output = List.of();
        try {
            output = objectListSupplier.get();
        } catch (AccessDeniedException exception) {
            handleAccessDeniedException(exception);
        }
        return output;
    }

    /**
     * Same pattern as wrapList, falling back to Optional.empty() when access is denied.
     */
    public <T> Optional<T> wrapOptional(Supplier<Optional<T>> objectOptionalSupplier) {
        Optional<T> output = Optional.empty();
        try {
            output = objectOptionalSupplier.get();
        } catch (AccessDeniedException exception) {
            handleAccessDeniedException(exception);
        }
        return output;
    }

    @Override
    public <T> Connection<T> wrapConnection(Supplier<Connection<T>> objectConnectionSupplier) {
        // No cursors, no previous or next page and a total count of zero, so a denied query looks
        // like an empty connection.
        PageInfo pageInfo = new PageInfoWithCount(null, null, false, false, 0L);
        Connection<T> output = new DefaultConnection<>(Collections.emptyList(), pageInfo);
        try {
            output = objectConnectionSupplier.get();
        } catch (AccessDeniedException exception) {
            handleAccessDeniedException(exception);
        }
        return output;
    }

    @Override
    public Mono<IPayload> wrapMono(Supplier<Mono<IPayload>> payloadMonoSupplier, IInput input) {
        // The fallback Mono emits the error payload once; the supplier's Mono replaces it on
        // success.
        Mono<IPayload> output = Mono.just(new ErrorPayload(input.id(), this.messageService.unauthorized()));
        try {
            output = payloadMonoSupplier.get();
        } catch (AccessDeniedException exception) {
            handleAccessDeniedException(exception);
        }
        return output;
    }

    /**
     * Returns normally for authenticated users, so the calling wrap method keeps its fallback
     * value; only anonymous callers escalate.
     */
    private void handleAccessDeniedException(AccessDeniedException exception) {
        this.logger.warn(exception.getMessage());
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof AnonymousAuthenticationToken) {
            // Thrown from outside the catch clause, so it propagates out of the wrap method to the
            // GraphQL layer.
            throw new InsufficientAuthenticationException(this.messageService.unauthorized());
        }
    }
}
