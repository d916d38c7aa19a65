/*
 * Creates the version History of a project. createHistory checks WRITE access on the project, has
 * the factory build the History, sets its format, saves it, and publishes a HistoryUpdated event
 * describing the saved History. The event publisher is injected by Spring after construction, and
 * publishing is skipped if it was never set.
 */
package fr.brarivan.perseus.server.versioning.services;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.IVersioningFactory;
import fr.brarivan.perseus.server.versioning.api.HistoryVO;
import fr.brarivan.perseus.server.versioning.api.IHistoryCreationService;
import fr.brarivan.perseus.server.versioning.events.HistoryUpdated;
import fr.brarivan.perseus.server.versioning.repositories.IHistoryRepository;

import java.time.Clock;
import java.util.Objects;

import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A service to create Perseus History.
 */
@Service
public class HistoryCreationService implements IHistoryCreationService, ApplicationEventPublisherAware {

    private final IHistoryRepository historyRepository;

    private final IProjectAccessLevelService projectAccessLevelService;

    private final IVersioningFactory versioningFactory;

    private final Clock clock;
    
    private ApplicationEventPublisher eventPublisher;
    
    public HistoryCreationService(IHistoryRepository historyRepository, IProjectAccessLevelService projectAccessLevelService, IVersioningFactory versioningFactory, Clock clock) {
        this.historyRepository = Objects.requireNonNull(historyRepository);
        this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
        this.versioningFactory = Objects.requireNonNull(versioningFactory);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    @PreAuthorize("isAuthenticated()")
    @Transactional
    public IResult<IHistory> createHistory(String projectId) {
        // The access check runs first, so nothing is built or saved for a caller it rejects.
        this.projectAccessLevelService.checkAccessLevel(projectId, "WRITE");
        IHistory history = versioningFactory.newHistory(projectId);
        history.setFormat("2025.8.0");
        
        // The returned entity, not the one built by the factory, is used for the event and the
        // result.
        IHistory result = historyRepository.save(history);

        // The event is published inside the @Transactional method, before the surrounding
        // transaction commits. It carries only the saved History's ID and project ID.
        publishEvent(new HistoryUpdated(toHistoryVO(result), true, this, clock));
        
        return new Success<>(result);
    }

    private HistoryVO toHistoryVO(IHistory result) {
        return new HistoryVO(result.getId(), result.getProjectId());
    }

    /**
     * Sends the given event if the event publisher is not null. If the event publisher is null,
     * the event is ignored.
     * 
     * @param evt The event to publish
     */
    private void publishEvent(ApplicationEvent evt) {
        // Stays null unless Spring called setApplicationEventPublisher.
        if (eventPublisher != null) {
            eventPublisher.publishEvent(evt);
        }
    }

    
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher anEventPublisher) throws BeansException {
        this.eventPublisher = anEventPublisher;
    }

    
}
