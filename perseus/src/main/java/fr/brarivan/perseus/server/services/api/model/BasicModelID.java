/*
 * Holds a model identifier made of a project id and a numeric model id; the constructor rejects a
 * null project id, and toString renders e.g. {project: 'p1', model: 7}.
 */
package fr.brarivan.perseus.server.services.api.model;

import java.util.Objects;

public class BasicModelID implements IModelID {

	private final String projectId;
	private final long modelId;

	public BasicModelID(String projectId, long modelId) {
		this.projectId = Objects.requireNonNull(projectId);
		this.modelId = modelId;
	}

	@Override
	public String getProjectId() {
		return projectId;
	}

	@Override
	public long getModelId() {
		return modelId;
	}

	@Override
	public String toString() {
		return String.format("{project: '%s', model: %d}", projectId, modelId);
	}
	
}
