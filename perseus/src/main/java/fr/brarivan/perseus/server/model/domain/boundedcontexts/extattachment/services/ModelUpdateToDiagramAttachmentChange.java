/*
 * Turns a commit's resource-state changes, together with the matching model update, into diagram
 * attachment changes keyed by the id of the owning representation descriptor. The run method reads
 * the commit's resource-state URIs and acts on the intrinsic ('i') and 'l' kinds. It resolves
 * metaclasses, parents and children first from the in-memory update index and falls back to the
 * latest stored state on the commit's branch. The event supplies both the states to scan and the
 * commit id written into each change.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.dto.model.ModelObjectDTO;
import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.services.MappingRegistry;
import fr.brarivan.perseus.server.services.api.dto.TypedModelObjectRef;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.IntrinsicModelObjectData;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;
import fr.brarivan.perseus.server.versioning.api.IFullResourceStateSearchService;
import fr.brarivan.perseus.server.versioning.api.ResourceStateVO;
import fr.brarivan.perseus.server.versioning.events.CommitCreated;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Computes, from the resource states of a {@link CommitCreated} event and the corresponding model update,
 * the {@link DiagramAttachmentChange}s caused by new diagrams added to representation descriptors,
 * indexed by the id of the representation descriptor.
 */
public class ModelUpdateToDiagramAttachmentChange {

	/**
	 * Provides the resource states that run scans, the commit id stamped on each change, and the
	 * branch id used for stored-state lookups.
	 */
	private final CommitCreated event;

	private final MappingRegistry mappingRegistry;

	private final IFullResourceStateSearchService fullResourceStateSearchService;

	private final IBranchRepository branchRepository;

	/**
	 * All four collaborators are required, so a null argument fails here with NullPointerException
	 * rather than later inside run.
	 */
	public ModelUpdateToDiagramAttachmentChange(CommitCreated event, MappingRegistry mappingRegistry,
			IFullResourceStateSearchService fullResourceStateSearchService, IBranchRepository branchRepository) {
		this.event = Objects.requireNonNull(event);
		this.mappingRegistry = Objects.requireNonNull(mappingRegistry);
		this.fullResourceStateSearchService = Objects.requireNonNull(fullResourceStateSearchService);
		this.branchRepository = Objects.requireNonNull(branchRepository);
	}

	public Map<ModelObjectID, DiagramAttachmentChange> run(ModelUpdateDTO modelUpdate) {

		final var modelUpdateIndex = new ModelUpdateIndex(modelUpdate, mappingRegistry);

		final var projectId = modelUpdate.getProjectId();

		// The map keeps insertion order so that the changes are delivered in the same order
		// as the original resource states.
		final Map<ModelObjectID, DiagramAttachmentChange> result = new LinkedHashMap<>();

		// Each state URI is expected as "<modelId>/<kind>/<objectId>"; any state of another shape
		// is skipped without error.
		event.getCommit().getResourceStates().forEach(rs -> {
			final var stateUri = rs.getUri();
			final var segments = rs.getUri().split("/");
			// Needs at least three segments and a one-character kind, so "42/i" or "42/ab/x" are
			// ignored.
			if(segments.length <= 2 || segments[1].length() != 1) {
				return;
			}
			final long modelId;
			try {
				// A model segment that is not a long skips this state only.
				modelId = Long.parseLong(segments[0]);
			} catch(NumberFormatException nfe) {
				return;
			}
			final char changeKind = segments[1].charAt(0);
			// Skips the model id, the one-character kind and two slashes: for "42/i/abc" the
			// offset is 2+3=5, giving "abc"; unlike segments[2], "42/i/a/b" keeps "a/b".
			final var objectId = stateUri.substring(segments[0].length() + 3);
			final var moid = new ModelObjectID(modelId, objectId);
			switch(changeKind) {
			// Detection of a new diagram
			case 'i':
				// The metaclass comes from the update if the object is in it, otherwise from the
				// stored intrinsic state.
				if (findMetaclassQName(moid, modelUpdateIndex)
						.filter(MetaclassQName::isDiagram)
						.isPresent()) {
					// The parent descriptor is read from the updated object, else from the stored
					// derived state; with neither, no change is recorded.
					modelUpdateIndex.getModelObject(moid)
						.map(ModelObjectDTO::getParentUid)
						.or(() -> findDerivedModelObjectData(moid)
								.flatMap(DerivedModelObjectData::getParentId))
						.ifPresent(descriptorId -> {
							final var descriptorMOId = new ModelObjectID(modelId, descriptorId);
							// computeIfAbsent keeps only the first diagram seen for a descriptor
							// in this commit, and a later 'l' state for the same descriptor does
							// not replace it.
							result.computeIfAbsent(descriptorMOId, someId ->
							new DiagramAttachmentChange(event.getCommit().getCommitId(),
									new BasicModelObjectID(projectId, modelId, descriptorId),
									new BasicModelObjectID(projectId, modelId, objectId)
							));
						});
				}
				break;
			// Detection of a representation descriptor whose children changed
			case 'l':
				// Returning from the lambda skips only the current resource state, like break.
				if (!findMetaclassQName(moid, modelUpdateIndex)
					.filter(MetaclassQName::isRepresentationDescriptor).isPresent()) {
					return;
				}
				final var optMO = modelUpdateIndex.getModelObject(moid);
				if (optMO.isPresent()) {
					final var representationDescriptor = optMO.get();
					// Only children held in the "representation" containment of
					// RepresentationDescriptor count, and a child must have a diagram metaclass in
					// the update index; children absent from the update are not matched here.
					representationDescriptor.getContains().entrySet().stream()
							.filter(e -> "representation".equals(e.getKey().getName())
									&& "RepresentationDescriptor".equals(e.getKey().getMiddleName()))
							.flatMap(e -> e.getValue().stream())
							.filter(child -> modelUpdateIndex
								.getMetaclass(new ModelObjectID(modelId, child.getUid()))
								.filter(MetaclassQName::isDiagram)
								.isPresent()
							)
							.findFirst().ifPresent(diagram -> {
								result.computeIfAbsent(moid, someId ->
								new DiagramAttachmentChange(event.getCommit().getCommitId(),
										new BasicModelObjectID(projectId, modelId, moid.getUid()),
										new BasicModelObjectID(projectId, modelId, diagram.getUid())
								));
							});
				} else {
					// Descriptor not in the update: its stored intrinsic state's typed child refs
					// are searched for the first diagram instead.
					findIntrinsicModelObjectData(moid)
						.map(imod -> imod.getTypedChildrenRefs())
						.flatMap(l -> l.stream()
								.filter(tmor -> tmor.metaclassQName().isDiagram())
								.map(TypedModelObjectRef::objectId)
								.findFirst())
						.ifPresent(diagramId -> {
							result.computeIfAbsent(moid, someId -> new DiagramAttachmentChange(
									event.getCommit().getCommitId(),
									new BasicModelObjectID(projectId, modelId, moid.getUid()),
									new BasicModelObjectID(projectId, modelId, diagramId)
							));
						});
				}
				break;
			default:
				// we don't care about other updates
				break;
			}
		});

		// Callers receive a read-only view in resource-state order.
		return Collections.unmodifiableMap(result);
	}

	private Optional<MetaclassQName> findMetaclassQName(ModelObjectID moid, ModelUpdateIndex modelUpdateIndex) {
		return modelUpdateIndex.getMetaclass(moid)
				.or(() -> findIntrinsicModelObjectData(moid).map(imod -> imod.getMetaclass()));
	}

	/**
	 * Fetches the latest non-deleted "<modelUid>/i/<uid>" state on the commit's branch; empty when
	 * the branch is unknown, no state exists or it has no content.
	 */
	private Optional<IntrinsicModelObjectData> findIntrinsicModelObjectData(ModelObjectID moid) {
		final var stateUri = String.format("%d/i/%s", moid.getModelUid(), moid.getUid());
		return this.branchRepository.findById(event.getCommit().getCommitId().getBranchId())
			.map(branch -> {
				return this.fullResourceStateSearchService.findLatestNonDeletedStates(branch, List.of(stateUri));
			})
			.filter(l -> !l.isEmpty())
			.map(l -> l.get(0))
			.flatMap(frs -> frs.getState())
			.map(s -> {
				try {
					return new ObjectMapper().readValue(s.getDataAsStream(), IntrinsicModelObjectData.class);
				} catch (IOException e) {
					// A null from Optional.map becomes empty, so unreadable JSON is treated like a
					// missing state.
					return null;
				}
			});
	}

	private Optional<DerivedModelObjectData> findDerivedModelObjectData(ModelObjectID moid) {
		// Same lookup with the "d" kind, read as derived data; run uses it only for the parent id.
		final var stateUri = String.format("%d/d/%s", moid.getModelUid(), moid.getUid());
		return this.branchRepository.findById(event.getCommit().getCommitId().getBranchId())
			.map(branch -> {
				return this.fullResourceStateSearchService.findLatestNonDeletedStates(branch, List.of(stateUri));
			})
			.filter(l -> !l.isEmpty())
			.map(l -> l.get(0))
			.flatMap(frs -> frs.getState())
			.map(s -> {
				try {
					return new ObjectMapper().readValue(s.getDataAsStream(), DerivedModelObjectData.class);
				} catch (IOException e) {
					return null;
				}
			});
	}
}
