package fr.brarivan.ocp.application.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;

import java.time.Instant;
import java.util.List;

/**
 * Computes, for a given list of project revisions, the subset of revisions that are obsolete.
 */
public interface IObsoleteProjectRevisionsFinderService {

	/**
	 * Returns the list of obsolete {@link ProjectRevision}.
	 *
	 * @param projectRevisions the list of project revisions to check.
	 * @param cleaningTriggeredAt the instant when revision cleaning was asked.
	 * @return the list of obsolete {@link ProjectRevision}.
	 */
	public List<ProjectRevision> findObsoleteRevisions(List<ProjectRevision> projectRevisions, Instant cleaningTriggeredAt);
}
