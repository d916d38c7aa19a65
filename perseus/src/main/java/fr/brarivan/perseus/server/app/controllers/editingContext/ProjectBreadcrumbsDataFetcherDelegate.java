/*
 * Builds the breadcrumb trail of ancestors for one object in the current state of a project model.
 * It loads the object's summary from the repository, then repeatedly loads the parent's summary by
 * parent uid. Each parent's metaclass name and metamodel URI come from the metaclass registry, and
 * its name and icon from the label provider. The trail excludes the object and lists ancestors
 * root first.
 */
package fr.brarivan.perseus.server.app.controllers.editingContext;

import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.app.data.GQLModelObjectRef;
import fr.brarivan.perseus.server.app.data.ProjectEditingContext;
import fr.brarivan.perseus.server.common.services.api.ILabelProvider;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ProjectBreadcrumbsDataFetcherDelegate {

	private final IModelObjectRepository modelObjectRepo;
	private final IMetaclassRegistry mcRegistry;
	private final ILabelProvider<IModelObject> modelObjectLabelProvider;
	
	public ProjectBreadcrumbsDataFetcherDelegate(IModelObjectRepository modelObjectRepo,
			IMetaclassRegistry mcRegistry,
			ILabelProvider<IModelObject> modelObjectLabelProvider) {
		this.modelObjectRepo = Objects.requireNonNull(modelObjectRepo);
		this.mcRegistry = Objects.requireNonNull(mcRegistry);
		this.modelObjectLabelProvider = Objects.requireNonNull(modelObjectLabelProvider);
	}

	public List<GQLModelObjectRef> get(ProjectEditingContext editingContext,
										Number modelId,
										String objectId) {
    	// The object must exist in the model; otherwise the else branch throws
    	// IllegalArgumentException naming the uid and model.
    	Optional<IModelObject> modelObjectOpt = modelObjectRepo.loadModelObjectSummaryByUid(new ModelObjectID(modelId.longValue(), objectId));
    	if(modelObjectOpt.isPresent()) {
    		final IModelObject mor = modelObjectOpt.get();
    		
    		List<GQLModelObjectRef> breadCrumbs = new ArrayList<>();
    		
			//Search parents
			String parentUid = mor.getParentUid();
			// Each pass resolves one ancestor and moves to its parent uid. The walk ends when a
			// summary reports no parent.
			while(parentUid != null) {
				IModelObject parentRow = modelObjectRepo.loadModelObjectSummaryByUid(new ModelObjectID(modelId.longValue(), parentUid)).orElse(null);
				if(parentRow != null) {
					long metaclassId = parentRow.getMetaclassUid();
					// A metaclass uid unknown to the registry yields MetaclassDTO.unknown()
					// instead of failing. Its name and metamodel URI then form the type.
					MetaclassDTO metaclass = mcRegistry.getMetaclassByUid(metaclassId).orElseGet(MetaclassDTO::unknown);
					// Set URI-based metaclass name
					GQLModelObjectRef breadCrumb = GQLModelObjectRef.builder()
						.setObjectId(parentRow.getUid())
						.setName(modelObjectLabelProvider.getName(parentRow))
						.setType(new MetaclassQName(metaclass.getName(), metaclass.getMetamodelURI().toString()))
						.setImageURL(modelObjectLabelProvider.getIconURI(parentRow).toString())
						.build();
					
					// Prepending keeps the root first. For parents P1 then P0 (P0 the root), the
					// list goes [P1] then [P0, P1].
					breadCrumbs.add(0, breadCrumb);
					parentUid = parentRow.getParentUid();
				} else {
					// A parent uid whose summary cannot be loaded ends the walk. The list then
					// keeps only the ancestors found so far.
					parentUid = null;
				}
			}
			
			return breadCrumbs;
    	} else {
    		throw new IllegalArgumentException("ModelObject with uid "+objectId+" not found in model "+modelId);
    	}
	}

}
