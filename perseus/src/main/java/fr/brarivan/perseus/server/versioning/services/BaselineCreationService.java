/*
 * Creates a named baseline on an existing commit of a history and announces it. The entry point
 * checks write access and resolves the commit through the commit search service. It then has the
 * factory build a baseline and saves it, turning errors from building or saving into a Failure
 * result instead of an exception. Only a Success leads to a BaselineCreated event, sent through
 * the publisher Spring injects after construction.
 */
package fr.brarivan.perseus.server.versioning.services;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.versioning.IBaseline;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.IVersioningFactory;
import fr.brarivan.perseus.server.versioning.api.BaselineVO;
import fr.brarivan.perseus.server.versioning.api.CreateBaselineInput;
import fr.brarivan.perseus.server.versioning.api.IBaselineCreationService;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;
import fr.brarivan.perseus.server.versioning.events.BaselineCreated;
import fr.brarivan.perseus.server.versioning.repositories.IBaselineRepository;

import java.time.Clock;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class BaselineCreationService implements IBaselineCreationService, ApplicationEventPublisherAware {

	private final ICommitSearchService commitSearchService;

	private final IBaselineRepository baselineRepository;

	private final IVersioningFactory versioningFactory;
	
	private final Clock clock;
	
	/**
	 * Not final and not set by the constructor: Spring fills it through
	 * setApplicationEventPublisher, so it stays null until that call.
	 */
	private ApplicationEventPublisher eventPublisher;
	
	private final IProjectAccessLevelService projectAccessLevelService;

	public BaselineCreationService(ICommitSearchService commitSearchService, IBaselineRepository baselineRepository, IVersioningFactory versioningFactory, Clock clock, IProjectAccessLevelService projectAccessLevelService) {
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
		this.baselineRepository = Objects.requireNonNull(baselineRepository);
		this.versioningFactory = Objects.requireNonNull(versioningFactory);
		this.clock = Objects.requireNonNull(clock);
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
	}

	@Override
	@PreAuthorize("isAuthenticated()")
	public IResult<IBaseline> createBaseline(IHistory history, CreateBaselineInput input) {
		// Write level on the history's project is required, and the check runs before any lookup
		// or save.
		this.projectAccessLevelService.checkAccessLevel(history.getProjectId(), "WRITE");
		// An empty result leads to the Failure built in orElseGet, whose message covers both a
		// missing commit and one the current user cannot reach.
		Optional<ICommit> result = this.commitSearchService.findCommit(history, input.getCommitId());

		IResult<IBaseline> baselineResult = result.map(existingCommit -> {
			try {
				IBaseline baseline = this.versioningFactory.newBaseline(history, input.getTitle(), existingCommit);
				// The baseline returned by save is wrapped, not the one the factory built, so the
				// event below is built from what the repository gave back.
				return new Success<>(this.baselineRepository.save(baseline));
			} catch (DuplicateKeyException e) {
				// A DuplicateKeyException from save is reported as a taken title, quoting the
				// requested title.
				return new Failure<IBaseline>(String.format("A baseline with name '%s' already exists.", input.getTitle()));
			} catch (Exception e) {
				// Any other exception becomes a Failure carrying only its message, which can be
				// null for exceptions created without one.
				return new Failure<IBaseline>(e.getMessage());
			}
		}).orElseGet(() -> {
			return new Failure<>(String.format("Commit with ID '%s' does not exist in the history '%s' or is not accessible by the current user.", input.getCommitId(), history.getId()));
		});
		
		// The event is published only on Success, after the save. It carries a value object built
		// from the saved baseline, the original input and the clock.
		if (baselineResult instanceof Success<IBaseline> success) {
			publishEvent(new BaselineCreated(BaselineVO.forBaseline(success.data()).build(), input, this.clock));
		}
		return baselineResult;
	}
	
    private void publishEvent(ApplicationEvent evt) {
        // Publishing is skipped while no publisher has been injected, for example when the
        // instance is constructed outside a Spring context.
        if (eventPublisher != null) {
          eventPublisher.publishEvent(evt);
        }
    }

	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher anEventPublisher) throws BeansException {
		this.eventPublisher = anEventPublisher;
	}
}
