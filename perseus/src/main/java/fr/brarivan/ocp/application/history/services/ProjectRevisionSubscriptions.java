/*
 * Keeps one multicast stream per project and pushes the full current list of revisions to its
 * subscribers whenever emit is called for that project. A subscription is granted only for a
 * project that already has at least one revision. Emit rebuilds the payload from the application
 * service and sends it only if that project's sink exists. Dispose completes the sink and drops
 * it, and a later subscription starts a fresh sink.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.dto.ProjectRevisionsPayload;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionApplicationService;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionSubscriptions;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionSearchService;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

/**
 * Service used to manage ProjectRevision subscriptions.
 *
 */
@Service
public class ProjectRevisionSubscriptions implements IProjectRevisionSubscriptions {

    private final IProjectRevisionApplicationService projectRevisionApplicationService;
    private final IProjectRevisionSearchService projectRevisionSearchService;

    /**
     * There is one sink per project. It is a concurrent map, safe for access from several threads.
     */
    private final Map<String, Sinks.Many<IPayload>> projectIdsToSink = new ConcurrentHashMap<>();

    public ProjectRevisionSubscriptions(IProjectRevisionApplicationService projectRevisionApplicationService, IProjectRevisionSearchService projectRevisionSearchService) {
        this.projectRevisionApplicationService = Objects.requireNonNull(projectRevisionApplicationService);
        this.projectRevisionSearchService = Objects.requireNonNull(projectRevisionSearchService);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Flux<IPayload>> findProjectRevisionSubscriptionByProjectId(String projectId) {
        if (this.projectRevisionSearchService.existsByProjectId(projectId)) {
            // computeIfAbsent creates the sink at most once per project, even when subscriptions
            // arrive concurrently. With directBestEffort, a subscriber that has no pending demand
            // misses that element instead of making the whole emission fail.
            Sinks.Many<IPayload> many = this.projectIdsToSink.computeIfAbsent(projectId, id -> Sinks.many().multicast().directBestEffort());
            return Optional.of(many.asFlux());
        }
        return Optional.empty();
    }

    @Override
    public void emit(String projectId) {
        // The revision list is fetched even when nobody has subscribed to the project, and each
        // payload gets a new random id.
        IPayload currentRevisions = new ProjectRevisionsPayload(UUID.randomUUID(), this.projectRevisionApplicationService.findAllProjectRevisions(projectId));
        Optional.ofNullable(this.projectIdsToSink.get(projectId))
                .ifPresent(many -> many.tryEmitNext(currentRevisions));
    }

    @Override
    public void dispose(String projectId) {
        // Subscribers receive completion before the sink is removed, so a later subscription for
        // the same project gets a new sink.
        Optional.ofNullable(this.projectIdsToSink.get(projectId)).ifPresent(Sinks.Many::tryEmitComplete);
        this.projectIdsToSink.remove(projectId);
    }
}
