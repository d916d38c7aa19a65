/*
 * Lists the root objects of a model snapshot as they stood in the snapshot's commit. getContents
 * turns the root references recorded in the snapshot's derived data into model object ids. It then
 * fetches their snapshots from the commit in one batch and wraps each one found in a
 * ModelObjectSnapshotNode. It keeps only those whose metaclass passes the current qualified-name
 * filter.
 */
package fr.brarivan.perseus.server.app.services.content;

import fr.brarivan.perseus.server.services.api.dto.versioning.MetaclassQNameFilter;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshotNode;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelSnapshotNode;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelObjectSnapshotSearchService;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.eclipse.sirius.components.core.api.IContentServiceDelegate;
import org.springframework.stereotype.Component;

@Component
public class ModelSnapshotNodeContentServiceDelegate implements IContentServiceDelegate {

	private final IModelObjectSnapshotSearchService modelObjectSnapshotSearchService;

	private final ICommitSearchService commitSearchService;

	private final Supplier<MetaclassQNameFilter> metaclassQNameFilterSupplier;

	public ModelSnapshotNodeContentServiceDelegate(IModelObjectSnapshotSearchService modelObjectSnapshotSearchService, ICommitSearchService commitSearchService,
			Supplier<MetaclassQNameFilter> metaclassQNameFilterSupplier) {
		this.modelObjectSnapshotSearchService = Objects.requireNonNull(modelObjectSnapshotSearchService);
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
		this.metaclassQNameFilterSupplier = Objects.requireNonNull(metaclassQNameFilterSupplier);
	}

	@Override
	public boolean canHandle(Object object) {
		return object instanceof ModelSnapshotNode;
	}

	@Override
	public List<Object> getContents(Object object) {
		final ModelSnapshotNode ims = (ModelSnapshotNode) object;
		// The filter is taken from the supplier on each call, so every expansion uses whatever
		// filter the supplier returns at that moment.
		final MetaclassQNameFilter metaclassFilter = this.metaclassQNameFilterSupplier.get();

		final String projectId = ims.id().getProjectId();
		final CommitID commitId = ims.commitId();
		
		// Ids are built from each root reference's object id within the snapshot's model, in the
		// order the roots are recorded. That order carries through to the returned list.
		final List<IModelObjectID> ids = ims.snapshot().derived().roots().stream()//
				.map(ref -> ims.id().forObject(ref.objectId()))//
				.toList();

		// Get ModelObjectSnapshot for roots
		final Map<IModelObjectID, ModelObjectSnapshot> nodesByUid = this.commitSearchService.findCommit(projectId, commitId)//
				.map(commit -> this.modelObjectSnapshotSearchService.findModelObjectsInCommit(ids, commit))//
				.orElseGet(Map::of);

		// If the commit cannot be found, the map is empty and no roots are returned. Missing ids
		// are dropped rather than raising an error. Example: with roots r1 and r2 where only r1
		// exists in the commit, the result holds a single node for r1, provided its metaclass
		// passes the filter.
		return ids.stream()//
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

}
