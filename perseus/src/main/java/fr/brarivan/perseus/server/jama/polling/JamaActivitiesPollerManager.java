/*
 * Runs one repeating Jama activity poll for each OSLC association whose OAuth friend has type
 * "JAMA". Pollers start for every stored association once the application is ready, and for each
 * new association after its creating transaction commits. Each is cancelled when its association
 * is deleted. Each poll is a JamaActivitiesPoller built from the shared injected services and run
 * on a single-threaded scheduler. The scheduled futures sit in a concurrent map keyed by
 * association id, which stops duplicate pollers and lets deletion find the future to cancel.
 * Destroying the bean shuts the scheduler down.
 */
package fr.brarivan.perseus.server.jama.polling;

import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.perseus.server.IOslcAssociation;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.jama.JamaUriUtils;
import fr.brarivan.perseus.server.jama.JamaUtils;
import fr.brarivan.perseus.server.jama.domain.api.IJamaClientFactory;
import fr.brarivan.perseus.server.jama.domain.api.IJamaLinkService;
import fr.brarivan.perseus.server.jama.domain.api.IJamaTypeMappingSearchService;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationService;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationService;
import fr.brarivan.perseus.server.oslc.api.OslcAssociationCreatedEvent;
import fr.brarivan.perseus.server.oslc.api.OslcAssociationDeletedEvent;
import fr.brarivan.perseus.server.oslc.services.IAddDeleteModelLinksOperationFactory;
import fr.brarivan.perseus.server.repositories.IMOExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.repositories.IOslcAssociationRepository;
import fr.brarivan.perseus.server.services.api.IModelLockService;

import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectSearchService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * The bean is created when perseus.jama.poll is "true" or not set at all, and any other value
 * disables all polling.
 */
@Component
@ConditionalOnProperty(prefix = "perseus.jama", name = "poll", havingValue = "true", matchIfMissing = true)
public class JamaActivitiesPollerManager implements ApplicationContextAware {

    private static final Logger LOG = LoggerFactory.getLogger(JamaActivitiesPollerManager.class);

    /**
     * There is one worker thread for every association, so polls run one after another, and a slow
     * poll delays the next run of every other association.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Holds one future per association id that is being polled, and its keys decide whether
     * startPolling schedules anything.
     */
    private final Map<UUID, ScheduledFuture<?>> pollers = new ConcurrentHashMap<>();

    /**
     * Seconds between the end of one poll and the start of the next, 30 by default.
     */
    private final int pollDelaySeconds;

    private final IMOExtResourceRepository moExtResourceRepository;

    private final IModelObjectRepository modelObjectRepository;

    private final IOAuthFriendRepository friendRepository;

    private final IOslcAssociationRepository oslcAssociationRepository;

    private final IOslcAssociationService oslcAssociationService;

    private final IAccountSearchService accountSearchService;

    private final IProjectSearchService projectSearchService;

    private final IRoleSearchService roleSearchService;

    private final IOslcLinkingConfigurationService oslcLinkingConfigurationService;

    private final IProjectEditingContextService projectEditingContextService;

    private final IJamaTypeMappingSearchService jamaTypeMappingSearchService;

    private final IProjectOwnershipSearchService projectOwnershipSearchService;

    private final IModelLockService modelLockService;

    private final IMetaclassRegistry metaclassRegistry;

    private final IAddDeleteModelLinksOperationFactory addDeleteModelLinksOperationFactory;

    private final IJamaClientFactory jamaClientFactory;

    private final IJamaLinkService jamaLinkService;

    private final IUriProvider oslcUriProvider;

    /**
     * Spring sets this before ApplicationReadyEvent, so it is filled when initPollers builds
     * pollers. It is handed unchanged to each JamaActivitiesPoller.
     */
    private ApplicationContext applicationContext;

    /**
     * Every collaborator must be non-null or construction fails with NullPointerException. They
     * are stored only to be passed on to each poller.
     */
    public JamaActivitiesPollerManager(
            @Value("${perseus.jama.poll.delay.seconds:30}") int pollDelaySeconds,
            IMOExtResourceRepository moExtResourceRepository,
            IModelObjectRepository modelObjectRepository,
            IOAuthFriendRepository friendRepository,
            IOslcAssociationRepository oslcAssociationRepository,
            IOslcAssociationService oslcAssociationService,
            IAccountSearchService accountSearchService,
            IProjectSearchService projectSearchService,
            IRoleSearchService roleSearchService,
            IOslcLinkingConfigurationService oslcLinkingConfigurationService,
            IProjectEditingContextService projectEditingContextService,
            IJamaTypeMappingSearchService jamaTypeMappingSearchService,
            IProjectOwnershipSearchService projectOwnershipSearchService,
            IModelLockService modelLockService,
            IMetaclassRegistry metaclassRegistry,
            IAddDeleteModelLinksOperationFactory addDeleteModelLinksOperationFactory,
            IJamaClientFactory jamaClientFactory,
            IJamaLinkService jamaLinkService,
            IUriProvider oslcUriProvider) {
        this.pollDelaySeconds = pollDelaySeconds;
        this.moExtResourceRepository = Objects.requireNonNull(moExtResourceRepository);
        this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
        this.friendRepository = Objects.requireNonNull(friendRepository);
        this.oslcAssociationRepository = Objects.requireNonNull(oslcAssociationRepository);
        this.oslcAssociationService = Objects.requireNonNull(oslcAssociationService);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.projectSearchService = Objects.requireNonNull(projectSearchService);
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
        this.oslcLinkingConfigurationService = Objects.requireNonNull(oslcLinkingConfigurationService);
        this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
        this.jamaTypeMappingSearchService = Objects.requireNonNull(jamaTypeMappingSearchService);
        this.projectOwnershipSearchService = Objects.requireNonNull(projectOwnershipSearchService);
        this.modelLockService = Objects.requireNonNull(modelLockService);
        this.metaclassRegistry = Objects.requireNonNull(metaclassRegistry);
        this.addDeleteModelLinksOperationFactory = Objects.requireNonNull(addDeleteModelLinksOperationFactory);
        this.jamaClientFactory = Objects.requireNonNull(jamaClientFactory);
        this.jamaLinkService = Objects.requireNonNull(jamaLinkService);
        this.oslcUriProvider = Objects.requireNonNull(oslcUriProvider);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Runs once at startup and walks every persisted association. Non-Jama friends are skipped,
     * and ids that already have a poller are ignored by startPolling.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void initPollers() {
        for (IOslcAssociation association : this.oslcAssociationRepository.findAll()) {
            // Each association's friend key must resolve, or orElseThrow raises
            // NoSuchElementException and the remaining associations are not reached.
            IOAuthFriend friend = this.friendRepository.findById(association.getFriendKey()).orElseThrow();
            if ("JAMA".equals(friend.getType()))
                startPolling(association, friend);
        }
    }

    /**
     * Runs only after the creating transaction commits, so the association and its friend are
     * already stored. If no transaction is active when the event is published, this listener does
     * not run.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void handleAssociationCreated(OslcAssociationCreatedEvent event) {
        IOslcAssociation oslcAssociation = event.getOslcAssociation();
        IOAuthFriend friend = this.friendRepository.findById(oslcAssociation.getFriendKey()).orElseThrow();
        if ("JAMA".equals(friend.getType()))
            startPolling(oslcAssociation, friend);
    }

    /**
     * This plain listener runs as soon as the event is published, not tied to a transaction phase.
     * An id without a poller is ignored.
     */
    @EventListener
    public void handleAssociationDeleted(OslcAssociationDeletedEvent event) {
        UUID oslcAssociationId = event.getOslcAssociationId();
        if (this.pollers.containsKey(oslcAssociationId)) {
            if (LOG.isDebugEnabled())
                LOG.debug(String.format("Stop polling association %s", oslcAssociationId));
            ScheduledFuture<?> poller = this.pollers.get(oslcAssociationId);
            // Passing false does not interrupt a poll already running: it finishes, and no further
            // runs are scheduled.
            poller.cancel(false);
            this.pollers.remove(oslcAssociationId);
        }
    }

    /**
     * Returns the live concurrent map, not a copy, so callers see pollers as they are added and
     * removed.
     */
    public Map<UUID, ScheduledFuture<?>> getPollers() {
        return this.pollers;
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts any running poll and discards pending runs, so no poll runs after the bean is
        // destroyed.
        scheduler.shutdownNow();
    }

    /**
     * Does nothing if the association already has a poller. Calls are synchronized, so the check
     * and the put happen together and concurrent calls for the same id schedule only one task.
     */
    public synchronized void startPolling(IOslcAssociation association, IOAuthFriend friend) {
        if (pollers.containsKey(association.getId()))
            return;
        if (LOG.isDebugEnabled())
            LOG.debug(String.format("Start polling association to %s", association.getServiceProviderTitle()));
        // Derives the numeric Jama project id from the association's service provider URI, using
        // the server host configured on the friend.
        int jamaProjectId = JamaUriUtils
                .extractJamaProjectIdFromServiceProviderUri(JamaUtils.getJamaServerHost(friend), association.getServiceProviderURI());
        // One poller instance is built per association and reused by every scheduled run for it.
        JamaActivitiesPoller poller = new JamaActivitiesPoller(association.getId(), association.getProjectId(), jamaProjectId, friend,
                this.moExtResourceRepository, this.modelObjectRepository, this.oslcAssociationService, this.accountSearchService, this.projectSearchService,
                this.roleSearchService, this.oslcLinkingConfigurationService, this.projectEditingContextService, this.jamaTypeMappingSearchService,
                this.projectOwnershipSearchService, this.modelLockService, this.metaclassRegistry, this.addDeleteModelLinksOperationFactory, this.jamaClientFactory,
                this.jamaLinkService, this.oslcUriProvider, this.applicationContext);
        // An initial delay of 0 makes the first poll start at once. With the default of 30, a poll
        // that takes 5 seconds ends at t=5 and the next starts at t=35.
        ScheduledFuture<?> future = this.scheduler.scheduleWithFixedDelay(() -> {
            // A ScheduledExecutorService suppresses all later runs once a task throws. Catching
            // here keeps the schedule alive and only logs the failure.
            try {
                if (LOG.isDebugEnabled())
                    LOG.debug(String.format("Polling association to %s", association.getServiceProviderTitle()));
                poller.poll();
            } catch (Exception e) {
                LOG.error(String.format("Error while polling Jama project %s: %s", association.getServiceProviderTitle(), e.getMessage()), e);
            }
        }, 0, this.pollDelaySeconds, TimeUnit.SECONDS);
        // The first run may start before this put, but the synchronized method still makes a
        // second call for the same id wait until the future is recorded.
        this.pollers.put(association.getId(), future);
    }

}
