/*
 * Deletes one baseline of a history inside a transaction and announces it. Admin level on the
 * history's project is required. The baseline is deleted only if it exists and belongs to the
 * given history; otherwise a Failure is returned and nothing is published. Each deletion is
 * followed by a BaselineDeleted event carrying the id, the input and the clock.
 */
package fr.brarivan.perseus.server.versioning.services;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.DeleteBaselineInput;
import fr.brarivan.perseus.server.versioning.api.IBaselineDeletionService;
import fr.brarivan.perseus.server.versioning.events.BaselineDeleted;
import fr.brarivan.perseus.server.versioning.repositories.IBaselineRepository;

import java.time.Clock;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BaselineDeletionService implements IBaselineDeletionService, ApplicationEventPublisherAware {

	private final IBaselineRepository baselineRepository;
	
	private final Clock clock;

	private ApplicationEventPublisher eventPublisher;
	
	private final IProjectAccessLevelService projectAccessLevelService;
	
	public BaselineDeletionService(IBaselineRepository baselineRepository, Clock clock, IProjectAccessLevelService projectAccessLevelService) {
		
		this.baselineRepository = Objects.requireNonNull(baselineRepository);
		this.clock = Objects.requireNonNull(clock);
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
	}

	@Override
	@PreAuthorize("isAuthenticated()")
	@Transactional
	public IResult<UUID> deleteBaseline(IHistory history, DeleteBaselineInput input) {
		// Deletion asks for ADMIN level, where baseline creation asks for WRITE.
		this.projectAccessLevelService.checkAccessLevel(history.getProjectId(), "ADMIN");

		// The baseline to delete is named by the input's tag id.
		UUID baselineId = input.getTagId();
		
		IResult<UUID> result = null;
		// A baseline that exists but belongs to another history counts as missing. With history H1
		// and a baseline stored under H2, the filter empties the Optional, and the Failure below
		// says the baseline does not exist.
		boolean existsInHistory = this.baselineRepository.findById(baselineId)
				.filter(b -> history.getId().equals(b.getHistoryId()))
				.isPresent();
		if (!existsInHistory) {
			result = new Failure<>(String.format("Baseline with id '%s' does not exist.", baselineId));
		} else {
			this.baselineRepository.deleteById(baselineId);
			result = new Success<>(baselineId);
			// The event is published from inside the transaction, after the delete call but before
			// the transaction commits when the method returns.
			publishEvent(new BaselineDeleted(baselineId, input, this.clock));
		}
		return result;
	}
	
    private void publishEvent(ApplicationEvent evt) {
        if (eventPublisher != null) {
          eventPublisher.publishEvent(evt);
        }
    }
    
	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher anEventPublisher) throws BeansException {
		this.eventPublisher = anEventPublisher;
	}
}
