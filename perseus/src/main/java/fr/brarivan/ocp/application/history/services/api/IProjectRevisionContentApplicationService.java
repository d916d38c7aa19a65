/*
 * Resolves one revision into the ProjectRevisionContent that groups its metadata, semantic data
 * and representation snapshots.
 */
package fr.brarivan.ocp.application.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;

/**
 * Service used to find {@link ProjectRevisionContent}.
 */
public interface IProjectRevisionContentApplicationService {
    ProjectRevisionContent findProjectRevisionContent(ProjectRevision projectRevision);
}
