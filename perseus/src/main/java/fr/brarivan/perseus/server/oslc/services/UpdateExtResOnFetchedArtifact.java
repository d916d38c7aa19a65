/*
 * Marks a stored external resource as available again once its artifact has been fetched. The
 * resource is looked up by project and artifact URL, together with the configuration URI when the
 * event carries one. Only a record currently flagged missing is changed. Its flag is cleared and
 * saved, and an ExtResChangeInput is then dispatched as a mutation to the project's editing
 * context.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.oslc.api.FetchedArtifactEvent;
import fr.brarivan.perseus.server.oslc.api.graphql.ExtResChangeInput;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Update {@link IExtResource} state on fetched artifact. Listens for {@link FetchedArtifactEvent}.
 */
@Component
public class UpdateExtResOnFetchedArtifact implements ApplicationListener<FetchedArtifactEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(UpdateExtResOnFetchedArtifact.class);

    private final IExtResourceRepository extResourceRepository;

    private final IEditingContextDispatcher editingContextDispatcher;

    private final IProjectEditingContextService projectEditingContextService;

    /**
     * Each dependency is checked at construction, so a missing bean fails with
     * NullPointerException instead of on the first event.
     */
    public UpdateExtResOnFetchedArtifact(IEditingContextDispatcher editingContextDispatcher,
            IExtResourceRepository extResourceRepository, IProjectEditingContextService projectEditingContextService) {
        this.extResourceRepository = Objects.requireNonNull(extResourceRepository);
        this.editingContextDispatcher = Objects.requireNonNull(editingContextDispatcher);
        this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
    }

    @Override
    public void onApplicationEvent(FetchedArtifactEvent event) {
        // The level check avoids building the message with String.format when debug logging is
        // off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Received FetchedArtifactEvent %s", event));
        }

        // With a configuration URI the config-aware query is used, otherwise the no-config query;
        // when no record matches, the Optional is empty and nothing changes.
        Optional<IExtResource> foundRecord = event.getOptConfigUri()
                .map(configUri -> this.extResourceRepository.findByProjectAndUriWithConfig(event.getProjectId(),
                        event.getArtifactUrl(), configUri))
                .orElseGet(() -> this.extResourceRepository.findByProjectAndUriWithNoConfig(event.getProjectId(),
                        event.getArtifactUrl()));

        // update record only if it was set as missing
        foundRecord.filter(IExtResource::isMissing).ifPresent(extResource -> {

            // The user name comes from the current Spring Security authentication, so this log
            // line needs an authentication in the context.
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("%s - Artifact '%s' was missing but is now available.",
                        SecurityContextHolder.getContext().getAuthentication().getName(), event.getArtifactUrl()));
            }

            // A record that is already available is filtered out above, so repeated fetch events
            // for the same artifact cause no further save or dispatch.
            extResource.setMissing(false);

            this.extResourceRepository.save(extResource);

            // trigger change on ExtRes
            ExtResChangeInput input = new ExtResChangeInput(UUID.randomUUID(), extResource.getId());

            // Each dispatched input gets a fresh random id; if the project has no editing context,
            // the change is saved but not dispatched.
            this.projectEditingContextService.getEditingContextId(extResource.getProjectId()).ifPresent(
                    editingContextId -> this.editingContextDispatcher.dispatchMutation(editingContextId, input));
        });
    }

}
