/*
 * Marks a stored external resource as missing when its artifact can no longer be found. The lookup
 * works as in UpdateExtResOnFetchedArtifact: by project and artifact URL, with the configuration
 * URI when the event has one. Only a record currently flagged available is changed. The flag is
 * set and the record saved, then an ExtResChangeInput is dispatched to the project's editing
 * context.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.oslc.api.MissingArtifactEvent;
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
 * Update {@link IExtResource} state on missing artifact. Listens for {@link MissingArtifactEvent}.
 */
@Component
public class UpdateExtResOnMissingArtifact implements ApplicationListener<MissingArtifactEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(UpdateExtResOnMissingArtifact.class);

    private final IExtResourceRepository extResourceRepository;

    private final IEditingContextDispatcher editingContextDispatcher;
    private final IProjectEditingContextService projectEditingContextService;

    /**
     * All three dependencies are checked with requireNonNull, so a missing bean fails at
     * construction instead of during event handling.
     */
    public UpdateExtResOnMissingArtifact(IEditingContextDispatcher editingContextDispatcher,
            IExtResourceRepository extResourceRepository, IProjectEditingContextService projectEditingContextService) {
        this.extResourceRepository = Objects.requireNonNull(extResourceRepository);
        this.editingContextDispatcher = Objects.requireNonNull(editingContextDispatcher);
        this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
    }

    @Override
    public void onApplicationEvent(MissingArtifactEvent event) {
        // The level check keeps String.format from running when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Received MissingArtifactEvent %s", event));
        }

        // A configuration URI in the event selects the config-aware query, otherwise the no-config
        // query is used; an unknown artifact gives an empty Optional and the handler does nothing.
        Optional<IExtResource> foundRecord = event.getOptConfigUri()
                .map(configUri -> this.extResourceRepository.findByProjectAndUriWithConfig(event.getProjectId(),
                        event.getArtifactUrl(), configUri))
                .orElseGet(() -> this.extResourceRepository.findByProjectAndUriWithNoConfig(event.getProjectId(),
                        event.getArtifactUrl()));

        // update record only if it was set as available before
        foundRecord.filter(extResource -> !extResource.isMissing()).ifPresent(extResource -> {

            // The user name is read from the current Spring Security authentication, so an
            // authentication must be present when info logging is on.
            if (LOG.isInfoEnabled()) {

                LOG.info(String.format(
                        "%s - Artifact '%s' was available but is now missing, it must have been deleted from the associated friend repository.",
                        SecurityContextHolder.getContext().getAuthentication().getName(), event.getArtifactUrl()));
            }
            // Records already flagged missing are filtered out above, so repeated missing events
            // for one artifact log, save and dispatch only once.
            extResource.setMissing(true);

            this.extResourceRepository.save(extResource);

            // trigger change on ExtRes
            ExtResChangeInput input = new ExtResChangeInput(UUID.randomUUID(), extResource.getId());

            // The input carries a fresh random id; without an editing context for the project, the
            // flag is saved but no mutation is dispatched.
            this.projectEditingContextService.getEditingContextId(extResource.getProjectId()).ifPresent(
                    editingContextId -> this.editingContextDispatcher.dispatchMutation(editingContextId, input));

        });
    }

}
