/*
 * Builds, for one commit event, a map from representation descriptor objects to
 * DiagramAttachmentChange entries that link each descriptor to its diagram. run pairs each input
 * object id with the input's single model id, looks up the model and the object, and keeps only
 * objects whose metaclass is a representation descriptor and whose mapped representation has a
 * diagram metaclass. doRun then scans the commit's resource state URIs and records a change only
 * when one of them carries the 'l' change kind. The returned map keeps input order and cannot be
 * modified.
 */
package fr.brarivan.perseus.server.oslc.attachments;

import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.DiagramAttachmentChange;
import fr.brarivan.perseus.server.oslc.api.IModelObjectListOslcLinksInput;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.repositories.IModelRepository;
import fr.brarivan.perseus.server.services.api.IDescriptorRepresentationMappingService;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;
import fr.brarivan.perseus.server.versioning.api.ResourceStateVO;
import fr.brarivan.perseus.server.versioning.events.CommitCreated;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Update attachment links from a model object to a diagram on new commit.
 *
 */
public class UpdateModelObjectLinksToDiagramAttachmentChange {

	private final IModelRepository modelRepository;
	private final IModelObjectRepository modelObjectRepository;
	private final IMetaclassRegistry metaclassRegistry;
	private final IDescriptorRepresentationMappingService descriptorRepresentationMappingService;

	/**
	 * Supplies the commit id and resource states for every change that doRun builds, so one
	 * instance serves exactly one commit.
	 */
	private final CommitCreated event;

	public UpdateModelObjectLinksToDiagramAttachmentChange(IModelRepository modelRepository, IModelObjectRepository modelObjectRepository,
			IMetaclassRegistry metaclassRegistry, IDescriptorRepresentationMappingService descriptorRepresentationMappingService,
			CommitCreated event) {
		this.modelRepository = Objects.requireNonNull(modelRepository);
		this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
		this.metaclassRegistry = Objects.requireNonNull(metaclassRegistry);
		this.descriptorRepresentationMappingService = Objects.requireNonNull(descriptorRepresentationMappingService);
		this.event = Objects.requireNonNull(event);
	}

	/**
	 * Adds nothing for an id whose model or object is absent, whose object is not a representation
	 * descriptor, or whose representation is not a diagram. An empty objectIds list yields an
	 * empty map.
	 */
	public Map<ModelObjectID, DiagramAttachmentChange> run(IModelObjectListOslcLinksInput input) {
		final long modelId = input.modelId();
		// Insertion order follows the order of the input ids; a repeated id still yields a single
		// entry, because doRun uses computeIfAbsent.
		final Map<ModelObjectID, DiagramAttachmentChange> result = new LinkedHashMap<>();

		input.objectIds().forEach(objectId -> {
			final ModelObjectID moid = new ModelObjectID(modelId, objectId);
			// An input model id with no stored model is skipped, like an id with no object.
			final IModel model = modelRepository.findById(moid.getModelUid()).orElse(null);
			if (model == null) {
				return;
			}
			// The project id is read once per id and reused for both BasicModelObjectIDs in the
			// change.
			final String projectId = model.getProjectId();
			modelObjectRepository.findById(moid)
			.filter(modelObject -> metaclassRegistry.getMetaclassByUid(modelObject.getMetaclassUid()).filter(metaclassRegistry::isRepresentationDescriptor).isPresent())
			.ifPresent(descriptorObject -> descriptorRepresentationMappingService.findDiagramObject(descriptorObject)
					.filter(repr -> metaclassRegistry.getMetaclassByUid(repr.getMetaclassUid()).filter(metaclassRegistry::isDiagram).isPresent())
					.ifPresent(diagram -> doRun(projectId, descriptorObject, diagram, result)));
		});
		return Collections.unmodifiableMap(result);
	}

	
	/**
	 * Adds at most one entry, keyed by the descriptor's own model uid and uid, and only when the
	 * commit touches a resource of kind 'l'.
	 */
	private void doRun(String projectId, IModelObject representationDescriptor, IModelObject diagram, Map<ModelObjectID, DiagramAttachmentChange> result) {
		final ModelObjectID moid = new ModelObjectID(representationDescriptor.getModelUid(), representationDescriptor.getUid());
		final long modelId = moid.getModelUid();

		for (final ResourceStateVO rs : this.event.getCommit().getResourceStates()) {
			// For example, "/l/abc" splits to ["", "l", "abc"]: there are 3 segments and segment 1
			// is a single 'l', so it matches. "l/abc" splits to ["l", "abc"], has only 2 segments
			// and is ignored.
			final String[] segments = rs.getUri().split("/");
			if (segments.length > 2 && segments[1].length() == 1) {
				final char changeKind = segments[1].charAt(0);
				// Only 'l' has an effect; other one-character kinds fall through to the empty
				// default.
				switch (changeKind) {
				case 'l':
					// The first matching resource state creates the change; later matches find the
					// key present and keep it, so several 'l' URIs in one commit still give one
					// change.
					result.computeIfAbsent(moid,
							someId -> new DiagramAttachmentChange(this.event.getCommit().getCommitId(),
									new BasicModelObjectID(projectId, modelId, moid.getUid()),
									new BasicModelObjectID(projectId, modelId, diagram.getUid())
							)
					);
					break;
				default:
				}
			}
		}
	}
}
