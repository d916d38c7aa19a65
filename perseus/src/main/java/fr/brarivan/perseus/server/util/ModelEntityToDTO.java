/*
 * Converts versioning and job model objects into DTOs for the service API. Converting a baseline
 * loads its commit from the commit repository, and converting a commit loads its branch from the
 * branch repository, so a baseline DTO nests a commit DTO that nests a branch DTO. Account
 * references on jobs and commits are resolved through the account search service. Each lookup that
 * finds nothing ends in orElseThrow, so a dangling reference throws NoSuchElementException instead
 * of giving a partial DTO.
 */
package fr.brarivan.perseus.server.util;

import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.IJob;
import fr.brarivan.perseus.server.jobs.AbstractJobDTO;
import fr.brarivan.perseus.server.jobs.AbstractJobPayload;
import fr.brarivan.perseus.server.jobs.publish.PublishModelJobDTO;
import fr.brarivan.perseus.server.jobs.publish.PublishModelPayload;
import fr.brarivan.perseus.server.services.api.dto.versioning.BaselineDTO;
import fr.brarivan.perseus.server.services.api.dto.versioning.BranchDTO;
import fr.brarivan.perseus.server.services.api.dto.versioning.CommitDTO;
import fr.brarivan.perseus.server.versioning.IBaseline;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.api.BaselineVO;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;
import fr.brarivan.perseus.server.versioning.repositories.ICommitRepository;

import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModelEntityToDTO {
	
	/**
	 * These fields are injected by Spring, so they stay null if the class is built with new
	 * outside the container.
	 */
	@Autowired
	private IAccountSearchService accountSearchService;
	
	@Autowired
	private ICommitRepository commitRepository;

	@Autowired
	private IBranchRepository branchRepository;

	/**
	 * Converts a model IJob to a AbstractJobDTO.
	 * 
	 * @param job
	 *            the job to be converted
	 * @return the DTO representation of the job
	 */
	public AbstractJobDTO convert(IJob job) {
		// Only PUBLISH_MODEL jobs are converted; any other type reaches the default branch and
		// throws IllegalArgumentException.
		switch (job.getType()) {
			case PUBLISH_MODEL:
				final PublishModelJobDTO dto = new PublishModelJobDTO();
				dto.setUid(job.getId());
				dto.setLabel(job.getLabel());
				dto.setStatus(job.getStatus());
				// A one-element id list is searched and any match is taken; if no account exists
				// for the creator, NoSuchElementException is thrown.
				dto.setUser(accountSearchService.findAllById(List.of(job.getCreatedBy())).stream().findAny().orElseThrow());
				dto.setScheduledAt(job.getScheduledAt());
				dto.setStartedAt(job.getStartedAt());
				dto.setFinishedAt(job.getFinishedAt());
				// A null result stays null through clonePayload, so jobs without a result still
				// convert.
				dto.setResult(clonePayload(job.getResult()));
	
				return dto;
			default:
				throw new IllegalArgumentException("Unsupported type of job: " + job.getType());
		}
	}

	public CommitDTO convert(ICommit commit) {
		// The branch id is carried inside the commit id, so the branch is looked up and then
		// converted by the IBranch overload.
		BranchDTO branchDTO = branchRepository.findById(commit.getId().getBranchId()).map(this::convert)
				.orElseThrow();
		return new CommitDTO(branchDTO, commit.getId().getVersion(), commit.getMessage(),
				accountSearchService.findAllById(List.of(commit.getCommitter())).stream().findAny()
						.orElseThrow(),
				formatDate(commit.getTimestamp()));
	}

	public BranchDTO convert(IBranch branch) {
		return new BranchDTO(branch.getId().toString(), branch.getTitle());
	}

	/**
	 * This has the same logic as the IBaseline overload, for the value-object form.
	 */
	public BaselineDTO convert(BaselineVO baseline) {
		CommitDTO commitDTO = commitRepository.findById(baseline.getCommitId()).map(this::convert)
				.orElseThrow();
		return new BaselineDTO(baseline.getId().toString(), baseline.getTitle(), commitDTO);
	}

	public BaselineDTO convert(IBaseline baseline) {
		CommitDTO commitDTO = commitRepository.findById(baseline.getCommitId()).map(this::convert)
				.orElseThrow();
		return new BaselineDTO(baseline.getId().toString(), baseline.getTitle(), commitDTO);
	}

	/**
	 * SHORT date and time styles use the JVM's default locale and time zone, so the same instant
	 * can render differently on different servers.
	 */
	private static String formatDate(Instant instant) {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
				.format(new Date(instant.toEpochMilli()));
	}

	public AbstractJobPayload clonePayload(final AbstractJobPayload originalValue) {
		AbstractJobPayload result = null;
		if (originalValue instanceof PublishModelPayload) {
			// The cast makes the compiler pick the PublishModelPayload overload instead of
			// recursing into this one.
			result = clonePayload((PublishModelPayload)originalValue);
		} else if (originalValue != null) {
			throw new IllegalArgumentException("Value should be a PublishModelPayload.");
		}
		return result;
	}

	public PublishModelPayload clonePayload(final PublishModelPayload payload) {
		// The five properties are copied into a fresh payload, so the DTO never holds the job's
		// own payload object.
		final PublishModelPayload result = new PublishModelPayload();
		result.setMessage(payload.getMessage());
		result.setOutcome(payload.getOutcome());
		result.setStatus(payload.getStatus());
		result.setUid(payload.getUid());
		result.setUrl(payload.getUrl());
		return result;
	}
}
