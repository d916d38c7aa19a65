/*
 * Resolves a list of object uids in one model to display references as of a given commit. All
 * snapshots are fetched in one batch call. Each one found yields a reference with its name,
 * metaclass and icon from the label provider. Representation descriptors take their icon from the
 * representation they point to, when that object exists in the commit.
 */
package fr.brarivan.perseus.server.app.controllers.editingContext;

import fr.brarivan.perseus.server.app.data.CommitEditingContext;
import fr.brarivan.perseus.server.app.data.GQLModelObjectRef;
import fr.brarivan.perseus.server.common.services.api.ILabelProvider;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelObjectSnapshotSearchService;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class CommitModelObjectsDataFetcherDelegate {

	private final IModelObjectSnapshotSearchService modelObjectSnapshotSearchService;
	private final ILabelProvider<ModelObjectSnapshot> modelObjectSnapshotLabelProvider;
	
	public CommitModelObjectsDataFetcherDelegate(IModelObjectSnapshotSearchService modelObjectSnapshotSearchService,
			ILabelProvider<ModelObjectSnapshot> modelObjectSnapshotLabelProvider) {
		this.modelObjectSnapshotSearchService = Objects.requireNonNull(modelObjectSnapshotSearchService);
		this.modelObjectSnapshotLabelProvider = Objects.requireNonNull(modelObjectSnapshotLabelProvider);
	}

    public List<GQLModelObjectRef> get(CommitEditingContext editingContext, List<String> uids, Number modelId) {
    	// Every uid is paired with the editing context's project and the model id narrowed to
    	// long.
    	List<BasicModelObjectID> objectIds = uids.stream().map(uid -> new BasicModelObjectID(editingContext.getProjectId(), modelId.longValue(), uid)).toList();
		// Uids with no snapshot in the commit are absent from the map, so they are dropped from
		// the result.
		Map<IModelObjectID, ModelObjectSnapshot> snapshots = modelObjectSnapshotSearchService.findModelObjectsInCommit(objectIds, editingContext.getCommit());
    	
		List<GQLModelObjectRef> result = new ArrayList<>();
    	// Result order is the returned map's iteration order. This method does not tie it to the
    	// order of uids.
    	for(Map.Entry<IModelObjectID, ModelObjectSnapshot> entry : snapshots.entrySet()) {
    		IModelObjectID moID = entry.getKey();
    		ModelObjectSnapshot mos = entry.getValue();
    		MetaclassQName metaclassQName = mos.getIntrinsic().getMetaclass();
    		var builder = GQLModelObjectRef.builder();
    		
    		// Only the icon is redirected to the representation; the name and type still come from
    		// the descriptor itself.
    		Optional<ModelObjectSnapshot> optSemanticTarget = Optional.empty();
    		ModelObjectSnapshot snapshotForIcon = mos;
    		if(metaclassQName.isRepresentationDescriptor()) {
    			// For a representation descriptor, use the icon of its representation when it can be found.
    			String reprId = String.valueOf(mos.getIntrinsic().getStructuralFeatureSettings().get("representation"));
    			// The lookup stays in the same model and commit, swapping only the object id.
    			optSemanticTarget = modelObjectSnapshotSearchService.findModelObjectInCommit(moID.forObjectInSameModel(reprId), editingContext.getCommit());
     		
    			// When the representation is not found, the descriptor's own snapshot supplies the
    			// icon.
    			if(optSemanticTarget.isPresent()) {
    				snapshotForIcon = optSemanticTarget.get();
    			}
    		}
    		GQLModelObjectRef summary = builder.setObjectId(moID.getObjectId())
    			.setName(modelObjectSnapshotLabelProvider.getName(mos))
				.setType(metaclassQName)
				.setImageURL(modelObjectSnapshotLabelProvider.getIconURI(snapshotForIcon).toString())
				.build();
    		result.add(summary);
    	}
    	return result;
	}

}
