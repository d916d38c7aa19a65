/*
 * Editing context for a whole project, not tied to a commit. Its own id is kept separate from the
 * project id, and both are rejected when null. The representation descriptions map is stored by
 * reference, so later changes made by the caller show through.
 */
package fr.brarivan.perseus.server.app.data;

import java.util.Map;
import java.util.Objects;

import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.representations.IRepresentationDescription;

public class ProjectEditingContext implements IEditingContext {

	private final String id;

	private final String projectId;

	private final Map<String, IRepresentationDescription> representationDescriptions;

	public ProjectEditingContext(String id, String projectId, Map<String, IRepresentationDescription> representationDescriptions) {
		this.id = Objects.requireNonNull(id);
		this.projectId = Objects.requireNonNull(projectId);
		this.representationDescriptions = Objects.requireNonNull(representationDescriptions);
	}

	@Override
	public String getId() {
		return this.id;
	}

	public String getProjectId() {
		return this.projectId;
	}

	public Map<String, IRepresentationDescription> getRepresentationDescriptions() {
		return this.representationDescriptions;
	}

	@Override
	public String toString() {
		// Both ids are printed, so log lines show which editing context belongs to which project.
		return String.format("ProjectEditingContext id='%s', projectId='%s'", this.id, this.projectId);
	}
}
