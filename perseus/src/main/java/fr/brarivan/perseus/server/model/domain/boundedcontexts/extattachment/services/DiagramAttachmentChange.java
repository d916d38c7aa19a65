package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;
import fr.brarivan.perseus.server.versioning.CommitID;

import java.util.Objects;

/**
 * Diagram change for synchronization with attachments. This class contains the
 * ID of both the representation descriptor and the diagram, which must belong
 * to the same model, plus the ID of the commit to read their state from.
 */
public record DiagramAttachmentChange(CommitID commitId, IModelObjectID representationDescriptorId,
		IModelObjectID diagramId) {

	/**
	 * The descriptor and the diagram must come from the same project and model and have different
	 * object ids, because their states are looked up together under one model prefix.
	 */
	public DiagramAttachmentChange {
		commitId = Objects.requireNonNull(commitId);
		representationDescriptorId = Objects.requireNonNull(representationDescriptorId);
		diagramId = Objects.requireNonNull(diagramId);

		if (!(representationDescriptorId.getProjectId().equals(diagramId.getProjectId())
				&& representationDescriptorId.getModelId() == diagramId.getModelId())) {
			throw new IllegalArgumentException("Diagram and descriptor must belong to the same model.");
		} else if (representationDescriptorId.getObjectId().equals(diagramId.getObjectId())) {
			throw new IllegalArgumentException("Diagram and descriptor must be different.");
		}
	}
}
