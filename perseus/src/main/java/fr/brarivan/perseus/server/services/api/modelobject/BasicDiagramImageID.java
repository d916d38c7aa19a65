package fr.brarivan.perseus.server.services.api.modelobject;

import java.util.Objects;

/**
 * Basic implementation of {@link IDiagramImageID}
 */
public class BasicDiagramImageID implements IDiagramImageID {

	/**
	 * No equals or hashCode is defined, so two instances with the same project, model and hash
	 * compare by identity only and cannot serve as map keys by value.
	 */
	private final String projectId;
	private final long modelId;
	private final String imageHash;

	/**
	 * @param projectId
	 *            the ID of the project providing the image.
	 * @param modelId
	 *            the ID of the model containing the image.
	 * @param imageHash
	 *            the hash of the image represented by this object.
	 * @see IDiagramImageID
	 */
	public BasicDiagramImageID(String projectId, long modelId, String imageHash) {
		// Null project ID or image hash fails here with a NullPointerException; the model ID is a
		// primitive and needs no check.
		this.projectId = Objects.requireNonNull(projectId);
		this.modelId = modelId;
		this.imageHash = Objects.requireNonNull(imageHash);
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
	public String getImageHash() {
		return imageHash;
	}

}
