/*
 * Manages revision payload streams keyed by project id: callers look one up as an optional Flux,
 * emit on it, and dispose of it.
 */
package fr.brarivan.ocp.application.history.services.api;

import java.util.Optional;

import org.eclipse.sirius.components.core.api.IPayload;

import reactor.core.publisher.Flux;

/**
 * The subscriptions for project revisions.
 */
public interface IProjectRevisionSubscriptions {

    Optional<Flux<IPayload>> findProjectRevisionSubscriptionByProjectId(String projectId);

    void emit(String projectId);

    void dispose(String projectId);
}
