/*
 * Payload for a model update. It carries a project id, string-to-string mappings, an UpdateKind,
 * the model, link changesets keyed by repository id and a commit message. Only mappings is created
 * on first read. Every other getter returns whatever was set, which may be null.
 */
package fr.brarivan.perseus.server.dto.model;

import fr.brarivan.perseus.server.dto.oslc.ModelLinkChangesetDTO;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModelUpdateDTO {
	private String projectId;
	private Map<String, String> mappings;
	private UpdateKind kind;
	private ModelDTO modelDTO;
	private Map<String, ModelLinkChangesetDTO> changesetsByRepositoryId;
	private String commitMessage;

	public Map<String, String> getMappings() {
		// A LinkedHashMap keeps the mappings in the order they were put.
		if (this.mappings == null) {
			this.mappings = new LinkedHashMap<>();
		}
		return this.mappings;
	}

	public void setMappings(Map<String, String> mappings) {
		this.mappings = mappings;
	}

	public UpdateKind getKind() {
		return this.kind;
	}

	public void setKind(UpdateKind kind) {
		this.kind = kind;
	}

	public ModelDTO getModelDTO() {

		return this.modelDTO;
	}

	public void setModelDTO(ModelDTO modelDTO) {

		this.modelDTO = modelDTO;
	}

	public String getProjectId() {
		return this.projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * No empty map is created here, so this returns null when nothing was set.
	 */
	public Map<String, ModelLinkChangesetDTO> getChangesetsByRepositoryId() {
		return changesetsByRepositoryId;
	}

	public void setChangesetsByRepositoryId(Map<String, ModelLinkChangesetDTO> changesetsByRepositoryId) {
		this.changesetsByRepositoryId = changesetsByRepositoryId;
	}

	public String getCommitMessage() {
		return commitMessage;
	}

	public void setCommitMessage(String commitMessage) {
		this.commitMessage = commitMessage;
	}

}
