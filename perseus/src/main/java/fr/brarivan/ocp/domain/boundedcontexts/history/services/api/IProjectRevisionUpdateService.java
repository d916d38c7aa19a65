/*
 * Declares two revision updates. One renames a revision found by UUID and reports an IResult; the
 * other applies a set of authors to an already loaded ProjectRevision and returns nothing.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevisionAuthor;

import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

public interface IProjectRevisionUpdateService {

	IResult<Void> updateName(ICause cause, UUID projectRevisionId, String name);

	void updateRevisionAuthors(ICause cause, ProjectRevision revision, Set<ProjectRevisionAuthor> authors);
}
