/*
 * Builds the breadcrumb trail of ancestors for one object as it stood in a given commit. It looks
 * up the object's snapshot in the commit, then follows parent ids upward, resolving each
 * ancestor's snapshot in the same commit. Each ancestor becomes a reference with its name,
 * metaclass and icon from the label provider. The object itself is not included, and ancestors
 * come out root first.
 */
package fr.brarivan.perseus.server.app.controllers.editingContext;

import fr.brarivan.perseus.server.app.data.CommitEditingContext;
import fr.brarivan.perseus.server.app.data.GQLModelObjectRef;
import fr.brarivan.perseus.server.common.services.api.ILabelProvider;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelObjectSnapshotSearchService;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class CommitBreadcrumbsDataFetcherDelegate {

	private final IModelObjectSnapshotSearchService modelObjectSnapshotSearchService;
	private final ILabelProvider<ModelObjectSnapshot> modelObjectSnapshotLabelProvider;
	
	public CommitBreadcrumbsDataFetcherDelegate(IModelObjectSnapshotSearchService modelObjectSnapshotSearchService,
			ILabelProvider<ModelObjectSnapshot> modelObjectSnapshotLabelProvider) {
		this.modelObjectSnapshotSearchService = Objects.requireNonNull(modelObjectSnapshotSearchService);
		this.modelObjectSnapshotLabelProvider = Objects.requireNonNull(modelObjectSnapshotLabelProvider);
	}

	public List<GQLModelObjectRef> get(CommitEditingContext editingContext,
										Number modelId,
										String objectId) {
    	// The project and commit come from the editing context, and the model id is narrowed to
    	// long. If the object has no snapshot in this commit, the whole result is an empty
    	// immutable list.
    	Optional<ModelObjectSnapshot> optSnapshot = modelObjectSnapshotSearchService.findModelObjectInCommit(new BasicModelObjectID(editingContext.getProjectId(), modelId.longValue(), objectId), editingContext.getCommit());

    	// Remembers every parent id already visited. A repeated id makes add return false and ends
    	// the walk, so a parent cycle cannot loop forever. It is created per call and captured by
    	// the lambda below.
    	final Set<String> parentIds = new HashSet<>();
		
    	return optSnapshot.<List<GQLModelObjectRef>>map(snapshot -> {
    		List<GQLModelObjectRef> result = new ArrayList<>();
    			
			//Search parents
			String parentId = Optional.ofNullable(snapshot.getDerived()).flatMap(DerivedModelObjectData::getParentId).orElse(null);
			ModelObjectSnapshot parentSnapshot;
			// Continues while a parent id exists and has not been seen. For example, C with parent
			// B and B with parent A gives [B], then [A, B], then stops when A has no parent.
			while(parentId != null && parentIds.add(parentId)) {
				BasicModelObjectID parentMoID = new BasicModelObjectID(editingContext.getProjectId(), modelId.longValue(), parentId);
				Optional<ModelObjectSnapshot> optParentSnapshot = modelObjectSnapshotSearchService.findModelObjectInCommit(parentMoID, editingContext.getCommit());
				if(optParentSnapshot.isPresent()) {
					parentSnapshot = optParentSnapshot.get();
					// Inserting at index 0 puts each older ancestor before the ones already found,
					// giving root-first order.
					result.add(0,
							GQLModelObjectRef.builder()
							.setObjectId(parentId)
							.setName(modelObjectSnapshotLabelProvider.getName(parentSnapshot))
							.setType(parentSnapshot.getIntrinsic().getMetaclass())
							.setImageURL(modelObjectSnapshotLabelProvider.getIconURI(parentSnapshot).toString())
							.build());
					parentId = Optional.ofNullable(parentSnapshot.getDerived()).flatMap(DerivedModelObjectData::getParentId).orElse(null);
				} else {
					// A parent missing from the commit ends the walk. The trail then holds only
					// the nearer ancestors already resolved.
					parentId = null;
				}
			}
			
    		return result; 
	    }).orElseGet(List::of);
	}

}
