/*
 * After a model's OSLC links change and the publishing transaction commits, this writes remote
 * backlinks for links that are pending and have a reverse link type, then refreshes the external
 * resources of the remaining links. The artifact service is chosen by project and, when the event
 * names a configuration URI, by the matching stored configuration. Each phase runs in its own
 * REQUIRES_NEW, READ_COMMITTED transaction. The backlink phase also refreshes the front end and
 * publishes an OslcBacklinksUpdatedEvent with the links it updated.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.oslc.api.IOslcArtifactServiceProvider;
import fr.brarivan.perseus.server.oslc.api.ModelOslcLinksUpdatedEvent;
import fr.brarivan.perseus.server.oslc.api.OslcBacklinksUpdatedEvent;
import fr.brarivan.perseus.server.repositories.IExtConfigurationRepository;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Updates OSLC backlinks of pending links and refreshes the other linked external resources when the OSLC
 * links of a model are updated.
 */
@Component
public class OslcBacklinkManager {

	private final Logger log = LoggerFactory.getLogger(getClass());

	private final IOslcArtifactServiceProvider artifactServiceProvider;
	private final IEditingContextDispatcher editingContextDispatcher;
	private final IExtResourceRepository extResourceRepository;
	private final IExtConfigurationRepository extConfigRepository;
	private final PlatformTransactionManager transactionManager;
	private final ApplicationEventPublisher eventPublisher;

	public OslcBacklinkManager(IOslcArtifactServiceProvider artifactServiceProvider,
			IEditingContextDispatcher editingContextDispatcher, IExtResourceRepository extResourceRepository,
			IExtConfigurationRepository extConfigRepository, PlatformTransactionManager transactionManager, ApplicationEventPublisher eventPublisher) {
		this.artifactServiceProvider = Objects.requireNonNull(artifactServiceProvider);
		this.editingContextDispatcher = Objects.requireNonNull(editingContextDispatcher);
		this.extResourceRepository = Objects.requireNonNull(extResourceRepository);
		this.extConfigRepository = Objects.requireNonNull(extConfigRepository);
		this.transactionManager = Objects.requireNonNull(transactionManager);
		this.eventPublisher = Objects.requireNonNull(eventPublisher);
	}

    /**
     * Runs in the default AFTER_COMMIT phase, when the publisher's transaction has already
     * committed, which is why each write below opens a new transaction through REQUIRES_NEW.
     */
    @TransactionalEventListener
	public void triggerBacklinksUpdate(ModelOslcLinksUpdatedEvent event) {
		if (this.log.isInfoEnabled()) {
			this.log.info(String.format("Received OslcLinksUpdatedEvent for input '%s' with %d links",
					event.getInput().id(),
					event.getLinks().size()));
		}
		// Starts with every linked external resource ID; the HashSet collapses duplicates, so a
		// resource linked twice is refreshed once.
		final Set<UUID> extResourcesIdsToRefresh = new HashSet<>();
		event.getLinks().forEach(moer -> extResourcesIdsToRefresh.add(moer.getExtResourceId()));

		// When there is no configuration URI, or no stored configuration matches it, the provider
		// gets an empty Optional.
		var artifactService = this.artifactServiceProvider.get(event.getProjectId(),
				event.getConfigurationURI().flatMap(configURI ->  this.extConfigRepository.findByProjectAndUri(event.getProjectId(), configURI)));

		// With ignoreBacklinks set, no backlink is written and every linked resource is refreshed
		// instead.
		if (!event.getInput().isIgnoreBacklinks()) {
			final List<IMOExtResource> pendingLinksWithBacklinks = event.getLinks().stream().filter(moer -> moer.hasReverseLinkType() && moer.isPending()).toList();
			// Resources whose backlinks are written are dropped from the refresh set. For example,
			// links to A (pending, reverse type) and B (not pending) send A to updateBacklinks and
			// B to updateExtResources. If another, non-pending link also points to A, A is still
			// removed, because the set holds IDs.
			pendingLinksWithBacklinks.stream().forEach(moer->extResourcesIdsToRefresh.remove(moer.getExtResourceId()));
			if (!pendingLinksWithBacklinks.isEmpty()) {
				TransactionTemplate tpl = new TransactionTemplate(transactionManager);
				tpl.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
				tpl.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
				// Only results that are Success with IMOExtResource data are kept. Failures and
				// other data types are left out of the published event and the logged count.
				List<IMOExtResource> updatedMOERList = tpl.execute((TransactionStatus status) ->
						artifactService.updateBacklinks(event.getInput(), pendingLinksWithBacklinks))
						.values().stream().filter(Success.class::isInstance)
						.map(Success.class::cast)
						.map(Success::data)
						.filter(IMOExtResource.class::isInstance)
						.map(IMOExtResource.class::cast)
						.toList();

				// Refresh front end
				editingContextDispatcher.dispatchMutation(event.getInput().editingContextId(), event.getInput());
				eventPublisher.publishEvent(new OslcBacklinksUpdatedEvent(this, updatedMOERList));
				if (this.log.isInfoEnabled()) {
					this.log.info(String.format("OslcLinksUpdatedEvent for input '%s' with %d links: %d links updated.",
							event.getInput().id(),
							event.getLinks().size(),
							updatedMOERList.size()));
				}
			}
		}
		// An unknown ID makes orElseThrow throw inside the transaction, which rolls it back, so no
		// resource from this set is refreshed.
		if (!extResourcesIdsToRefresh.isEmpty()) {
			TransactionTemplate tpl = new TransactionTemplate(transactionManager);
			tpl.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
			tpl.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			tpl.execute(status -> {
				// Refresh extResources
				List<IExtResource> extResourcesToRefresh = extResourcesIdsToRefresh.stream()
						.map(id -> this.extResourceRepository.findById(id).orElseThrow())
						.toList();
				artifactService.updateExtResources(event.getInput(), extResourcesToRefresh);
				// The callback has no result; null satisfies the TransactionCallback signature.
				return null;
			});
		}
	}
}
