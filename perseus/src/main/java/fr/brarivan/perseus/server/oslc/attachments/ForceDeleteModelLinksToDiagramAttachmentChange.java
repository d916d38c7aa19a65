/*
 * Turns a forced deletion of OSLC links into diagram attachment changes, one per owning object at
 * most. Each deleted link record gives the id of its owning object. That object yields a change
 * only when its latest non-deleted state on the commit's branch is a representation descriptor
 * whose representation is itself a live diagram. States are read from JSON, and a failure for one
 * object is logged and skips only that object.
 */
package fr.brarivan.perseus.server.oslc.attachments;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.DiagramAttachmentChange;
import fr.brarivan.perseus.server.oslc.api.graphql.ForceDeleteModelOslcLinksInput;
import fr.brarivan.perseus.server.repositories.IMOExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IModelRepository;
import fr.brarivan.perseus.server.services.api.dto.versioning.IntrinsicModelObjectData;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;
import fr.brarivan.perseus.server.versioning.IFullResourceState;
import fr.brarivan.perseus.server.versioning.IState;
import fr.brarivan.perseus.server.versioning.events.CommitCreated;
import fr.brarivan.perseus.server.versioning.repositories.IFullResourceStateRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class computes the {@link DiagramAttachmentChange} from the {@link ForceDeleteModelOslcLinksInput}
 * data.
 */
public class ForceDeleteModelLinksToDiagramAttachmentChange {

	private static final Logger LOG = LoggerFactory.getLogger(ForceDeleteModelLinksToDiagramAttachmentChange.class);

	private final IModelRepository modelRepository;

	private final IFullResourceStateRepository fullResourceStateRepository;

	private final IMOExtResourceRepository moExtResourceRepository;

	/**
	 * Gives both the branch used for every state lookup and the commit id stamped on each change.
	 */
	private final CommitCreated event;

	/**
	 * Own mapper with the JDK 8 module registered, so Optional values in the stored JSON can be
	 * read.
	 */
	private final ObjectMapper objectMapper;

	public ForceDeleteModelLinksToDiagramAttachmentChange(IModelRepository modelRepository, IFullResourceStateRepository fullResourceStateRepository, IMOExtResourceRepository moExtResourceRepository, CommitCreated event) {
		this.modelRepository = Objects.requireNonNull(modelRepository);
		this.fullResourceStateRepository = Objects.requireNonNull(fullResourceStateRepository);
		this.moExtResourceRepository = Objects.requireNonNull(moExtResourceRepository);
		this.event = Objects.requireNonNull(event);
		this.objectMapper = new ObjectMapper();
		this.objectMapper.registerModule(new Jdk8Module());
	}

	public Map<ModelObjectID, DiagramAttachmentChange> run(ForceDeleteModelOslcLinksInput input) {
		long modelId = input.modelId();
		// The model must exist, as an empty result throws here; only its project id is used
		// afterwards.
		final IModel model = this.modelRepository.findById(modelId).get();
		final String projectId = model.getProjectId();

		// Several links of the same object produce the same object id more than once; the map
		// below keeps a single entry for it.
		final List<IMOExtResource> moerList = this.moExtResourceRepository.findAllById(input.linkIds());

		final Map<ModelObjectID, DiagramAttachmentChange> result = new LinkedHashMap<>();

		moerList.stream().map(IMOExtResource::getObjectUid).forEach(objectId -> {
			final ModelObjectID moid = new ModelObjectID(modelId, objectId);
			// State keys have the form model id, i, object id; for example, model 42 and object a1
			// give 42/i/a1.
			List<? extends IFullResourceState> latestObjStates = this.fullResourceStateRepository.findLatestNonDeletedByBranch(event.getCommit().getCommitId().getBranchId(),
					List.of(String.format("%d/i/%s", modelId, objectId)));
			// An object with no non-deleted state on the branch yields no change.
			if (latestObjStates.size() == 0) {
				return; // skip this one
			}

			final IFullResourceState frs = latestObjStates.get(0);
			final IState state = frs.getState().get();
			try {
				final IntrinsicModelObjectData imod = this.objectMapper.readValue(state.getDataAsStream(), IntrinsicModelObjectData.class);
				if (!imod.getMetaclass().isRepresentationDescriptor()) {
					return;
				}

				// The descriptor names its representation through the representation setting; a
				// missing value means there is nothing to attach.
				final String reprId = (String) imod.getStructuralFeatureSettings().get("representation");
				if (reprId == null) {
					return;
				}
				final List<? extends IFullResourceState> latestReprStates = this.fullResourceStateRepository.findLatestNonDeletedByBranch(event.getCommit().getCommitId().getBranchId(),
						List.of(String.format("%d/i/%s", modelId, reprId)));
				// A representation without a live state on the branch is skipped the same way as a
				// missing object.
				if (!latestReprStates.isEmpty()) {
					final IFullResourceState reprFrs = latestReprStates.get(0);
					final IState reprState = reprFrs.getState().get();
					final IntrinsicModelObjectData reprImod = this.objectMapper.readValue(reprState.getDataAsStream(), IntrinsicModelObjectData.class);

					if (reprImod.getMetaclass().isDiagram()) {
						// Keyed by the descriptor's object id, so the first change for an object
						// wins and insertion order follows the link records.
						result.computeIfAbsent(moid, someId -> new DiagramAttachmentChange(
								this.event.getCommit().getCommitId(),
								new BasicModelObjectID(projectId, modelId, objectId),
								new BasicModelObjectID(projectId, modelId, reprId)
								));
					}
				}

			} catch (Exception e) {
				// Catching here keeps one bad state from stopping the loop; it also covers the
				// checked exception readValue declares, which the lambda cannot throw.
				LOG.error("Exception while deserializing intrinsic state.", e);
			}
		});

		return result;
	}
}
