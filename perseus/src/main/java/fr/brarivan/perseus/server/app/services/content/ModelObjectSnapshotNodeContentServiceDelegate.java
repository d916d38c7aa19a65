/*
 * Builds the tree children of a model object as it stood in a given commit. For an ordinary
 * object, it resolves the object's child ids, loads their snapshots from the commit and wraps each
 * one in a ModelObjectSnapshotNode. For a view, it loads the representation descriptors instead
 * and groups them under RepresentationTypeNode entries by representation type. Both paths look the
 * commit up by project and commit id, fetch snapshots in one batch and apply the current metaclass
 * qualified-name filter. A commit that cannot be found yields no children.
 */
package fr.brarivan.perseus.server.app.services.content;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.services.api.ITreeNode;
import fr.brarivan.perseus.server.services.api.dto.TypedModelObjectRef;
import fr.brarivan.perseus.server.services.api.dto.model.RepresentationTypeNode;
import fr.brarivan.perseus.server.services.api.dto.versioning.IntrinsicModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.MetaclassQNameFilter;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshotNode;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelSnapshotNode;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelObjectSnapshotSearchService;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;
import fr.brarivan.perseus.server.util.RepresentationComparator;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.sirius.components.core.api.IContentServiceDelegate;
import org.springframework.stereotype.Component;

@Component
public class ModelObjectSnapshotNodeContentServiceDelegate implements IContentServiceDelegate {
	private final IModelObjectSnapshotSearchService modelObjectSnapshotSearchService;

	private final ICommitSearchService commitSearchService;

	/**
	 * Orders the representations inside each type group, and the descriptors that stay outside any
	 * group.
	 */
	private final RepresentationComparator representationComparator;

	private final Supplier<MetaclassQNameFilter> metaclassQNameFilterSupplier;

	public ModelObjectSnapshotNodeContentServiceDelegate(IModelObjectSnapshotSearchService modelObjectSnapshotSearchService, ICommitSearchService commitSearchService,
			Supplier<MetaclassQNameFilter> metaclassQNameFilterSupplier, RepresentationComparator representationComparator) {
		this.modelObjectSnapshotSearchService = Objects.requireNonNull(modelObjectSnapshotSearchService);
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
		this.metaclassQNameFilterSupplier = Objects.requireNonNull(metaclassQNameFilterSupplier);
		this.representationComparator = Objects.requireNonNull(representationComparator);
	}

	@Override
	public boolean canHandle(Object object) {
		return object instanceof ModelObjectSnapshotNode;
	}

	@Override
	public List<Object> getContents(Object object) {
		ModelObjectSnapshotNode node = (ModelObjectSnapshotNode) object;

		List<Object> result = new ArrayList<>();
		// The branch is chosen from the snapshot's metaclass, so a view never goes through the
		// child-reference lookup below.
		if (node.snapshot().getIntrinsic().getMetaclass().isView()) {
			// ModelObjectSnapshot is a View: we need to group its representation descriptors by their representation type.
			result = this.getViewChildren(node);
		} else {
			// ModelObjectSnapshot is just any other model object: its children are the corresponding model object snapshots.
			final ModelSnapshotNode ims = node.model();
			final MetaclassQNameFilter metaclassFilter = this.metaclassQNameFilterSupplier.get();

			// Project and commit come from the enclosing model snapshot node, so every child is
			// read from the same commit as its parent.
			final String projectId = ims.id().getProjectId();
			// Child ids below come from the typed child references when that list is present. Only
			// when it is null are they taken from the Perseus content extension. A non-null but
			// empty typed list wins and gives no children, and if both are null the id list is
			// empty.
			final CommitID commitId = node.model().commitId();

			// Gather the children of this ModelObjectSnapshot as IModelObjectID
			final List<IModelObjectID> ids = Optional.ofNullable(node.snapshot().getIntrinsic().getTypedChildrenRefs())//
					.map(typedChildrenRefs -> typedChildrenRefs.stream()//
							.map(TypedModelObjectRef::objectId)//
							.map(ims.id()::forObject)//
							.toList())//
					.or(() -> //
					Optional.ofNullable(node.snapshot().getIntrinsic().getPerseusContentExtension())//
							.map(perseusContent -> perseusContent.stream()//
									.map(ims.id()::forObject)//
									.toList()))//
					.orElseGet(List::of);

			// Get ModelObjectSnapshot for children
			Map<IModelObjectID, ModelObjectSnapshot> nodesByUid = this.commitSearchService.findCommit(projectId, commitId)//
					.map(commit -> this.modelObjectSnapshotSearchService.findModelObjectsInCommit(ids, commit))//
					.orElseGet(Map::of);

			// Ids keep their original child order. An id missing from the batch result is skipped
			// silently, and the metaclass filter runs afterwards because the metaclass is read
			// from the snapshot. Example: for children a, b and c, where b is absent from the
			// commit and c's metaclass is filtered out, the result is just a.
			result = ids.stream()//
					// keep only nodes for which we have retrieved a ModelObjectSnapshot
					.filter(nodesByUid::containsKey)//
					// Build ModelObjectSnapshotNodes from MOS retrieved before
					.map(moID -> {
						ModelObjectSnapshot mos = nodesByUid.get(moID);
						return new ModelObjectSnapshotNode(ims, moID.getObjectId(), mos);
					})//
					// Filter using metaclass filter
					.filter(mosn -> metaclassFilter.test(mosn.snapshot().getIntrinsic().getMetaclass()))//
					.map(Object.class::cast)//
					.toList();
		}
		return result;
	}

	/**
	 * Reads the view's ownedRepresentationDescriptors setting. A value that is not a list gives no
	 * ids, and entries that are not strings are skipped. The descriptors that are found in the
	 * commit and accepted by the filter are split into groups keyed by their representationType
	 * string. The remaining descriptors are listed after the groups.
	 */
	private List<Object> getViewChildren(ModelObjectSnapshotNode node) {
		final ModelSnapshotNode ims = node.model();
		final MetaclassQNameFilter metaclassFilter = this.metaclassQNameFilterSupplier.get();

		final String projectId = ims.id().getProjectId();
		final CommitID commitId = node.model().commitId();

		final List<IModelObjectID> ids = Optional.ofNullable(node.snapshot().getIntrinsic().getStructuralFeatureSettings().get("ownedRepresentationDescriptors"))//$NON-NLS-1$
				.filter(List.class::isInstance)//
				.map(List.class::cast)//
				.map(l -> l.stream().filter(String.class::isInstance).map(s -> ims.id().forObject((String) s)).toList())//
				.orElseGet(List::of);

		// Get ModelObjectSnapshot for representation descriptors
		final List<Object> repDescriptors = this.commitSearchService.findCommit(projectId, commitId)//
				.map(commit -> this.modelObjectSnapshotSearchService.findModelObjectsInCommit(ids, commit))//
				.map(m -> m.entrySet().stream()//
						.map(e -> new ModelObjectSnapshotNode(ims, e.getKey().getObjectId(), e.getValue()))//
						// Filter using metaclass filter
						.filter(imos -> metaclassFilter.test(imos.snapshot().getIntrinsic().getMetaclass()))//
						.map(Object.class::cast)//
						.toList())//
				.orElseGet(List::of);

		// Retrieve the representation type of all the retrieved descriptors
		final Map<String, String> typesByDescriptors = new HashMap<>();
		// A descriptor is recorded only if its metaclass is a representation descriptor and its
		// representationType setting is a String. Anything else stays out of this map and later
		// lands in the ungrouped list.
		repDescriptors.stream()//
				.filter(ModelObjectSnapshotNode.class::isInstance)//
				.map(ModelObjectSnapshotNode.class::cast)//
				.forEach(imos -> {
					IntrinsicModelObjectData intrinsic = imos.snapshot().getIntrinsic();
					if (intrinsic.getMetaclass().isRepresentationDescriptor()) {
						Object repType = intrinsic.getStructuralFeatureSettings().get("representationType");//$NON-NLS-1$
						if (repType instanceof String) {
							String representationType = (String) repType;

							typesByDescriptors.put(imos.objectId(), representationType);
						}
					}
				});

		final Map<String, RepresentationTypeNode> typeNodes = new HashMap<>(typesByDescriptors.size());
		final List<ModelObjectSnapshotNode> repDescNodes = new ArrayList<>();
		repDescriptors.stream()//
				.filter(ModelObjectSnapshotNode.class::isInstance)//
				.map(ModelObjectSnapshotNode.class::cast)//
				.forEach(imos -> {
					String representationType = typesByDescriptors.get(imos.objectId());
					// descriptors without a representation type are listed on their own
					if (representationType != null) {
						// One group node is created per distinct type string, on first use. Each
						// group carries a ModelObjectID made of the model id and the view's object
						// id, so every group points back to the view. Example: descriptors d1 and
						// d2 of type T and d3 of type U give two groups, T holding d1 and d2 and U
						// holding d3.
						RepresentationTypeNode typeNode = typeNodes.computeIfAbsent(representationType, key -> {
							return new RepresentationTypeNode(new ModelObjectID(ims.id().getModelId(), node.objectId()), key, new ArrayList<>());
						});
						typeNode.getRepresentations().add(imos);
					} else {
						repDescNodes.add(imos);
					}
				});

		// The descriptors arrive by iterating the search result map, so their order carries no
		// meaning. Sorting below fixes it: first within each group, then the groups by
		// RepresentationTypeNode's natural order, then the ungrouped descriptors.
		final List<RepresentationTypeNode> representationTypes = new ArrayList<>(typeNodes.values());
		for (ITreeNode tn : representationTypes) {
			if (tn instanceof RepresentationTypeNode) {
				RepresentationTypeNode node2 = (RepresentationTypeNode) tn;
				node2.getRepresentations().sort(this.representationComparator);
			}
		}
		representationTypes.sort(Comparator.naturalOrder());
		repDescNodes.sort(this.representationComparator);

		// Groups come first and ungrouped descriptors follow, each part keeping the order it was
		// sorted into above.
		List<Object> result = new ArrayList<>();
		result.addAll(representationTypes);
		result.addAll(repDescNodes);

		return result;
	}
}
