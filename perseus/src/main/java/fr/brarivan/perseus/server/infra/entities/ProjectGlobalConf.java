/*
 * Per-project configuration entity whose key is the project id itself.
 */
package fr.brarivan.perseus.server.infra.entities;

import fr.brarivan.perseus.server.IProjectGlobalConf;
import fr.brarivan.perseus.server.common.infra.entities.AbstractMutableEntity;

import java.util.Objects;

public class ProjectGlobalConf extends AbstractMutableEntity<String> implements IProjectGlobalConf {
	private String projectId;
	
	public ProjectGlobalConf(String projectId) {
		super(true);
		// Enforces a non-null id at construction. getId returns this same field, so setProjectId
		// changes the key.
		this.projectId = Objects.requireNonNull(projectId);
	}

	@Override
	public String getId() {
		return projectId;
	}

	@Override
	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
}
