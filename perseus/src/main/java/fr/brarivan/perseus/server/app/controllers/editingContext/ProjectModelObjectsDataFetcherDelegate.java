/*
 * Resolves a list of object uids in one project model to display references from the repository's
 * current summaries. Each summary's metaclass is looked up in the metamodel registry, falling back
 * to MetaclassDTO.unknown(). For representation descriptors, the icon is taken from the first
 * child whose metaclass is a representation. The image URL joins "/api/images" with the icon
 * service's path for the object's icon hash and that metaclass name.
 */
package fr.brarivan.perseus.server.app.controllers.editingContext;

import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.app.data.GQLModelObjectRef;
import fr.brarivan.perseus.server.app.data.ProjectEditingContext;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.meta.services.MetamodelRegistry;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.api.IIconService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ProjectModelObjectsDataFetcherDelegate {

	private final IModelObjectRepository modelObjectRepo;
	private final MetamodelRegistry mmRegistry;
	private final IIconService iconService;
	
	public ProjectModelObjectsDataFetcherDelegate(IModelObjectRepository modelObjectRepo,
			MetamodelRegistry mmRegistry,
			IIconService iconService) {
		this.modelObjectRepo = Objects.requireNonNull(modelObjectRepo);
		this.mmRegistry = Objects.requireNonNull(mmRegistry);
		this.iconService = Objects.requireNonNull(iconService);
	}

	public List<GQLModelObjectRef> get(ProjectEditingContext editingContext,List<String> uids,Number modelId) {
		// The summaries are loaded in one batch. The result follows the order of the returned
		// list, and uids without a summary simply yield no entry.
		List<IModelObject> modelObjects = modelObjectRepo.loadModelObjectSummariesByUids(modelId.longValue(), uids, false);
		
		List<GQLModelObjectRef> result = new ArrayList<>();
		for(IModelObject mo : modelObjects) {
			var builder = GQLModelObjectRef.builder();
			var type = mmRegistry.getMetaclassByUid(mo.getMetaclassUid()).orElseGet(MetaclassDTO::unknown);
			
			Optional<IModelObject> optSemanticTarget = Optional.empty();
			if(mmRegistry.isRepresentationDescriptor(type)) {
				// The first representation child, in getChildren order, is used. A descriptor with
				// no such child keeps its own metaclass for the icon.
				optSemanticTarget = modelObjectRepo.getChildren(new ModelObjectID(mo.getModelUid(), mo.getUid())).stream()
						.filter(child -> mmRegistry.getMetaclassByUid(child.getMetaclassUid()).filter(mmRegistry::isRepresentation).isPresent())
						.findFirst();
			}
			var metaclassForIcon = type;
			if(optSemanticTarget.isPresent()) {
				var semanticTarget = optSemanticTarget.get();
				// We should find its metaclass in the metamodel registry
				metaclassForIcon = mmRegistry.getMetaclassByUid(semanticTarget.getMetaclassUid()).orElseThrow();
			}
			
			// The name is read directly from the summary, and the type is rebuilt from the
			// metaclass name and its metamodel URI.
			GQLModelObjectRef summary = builder.setObjectId(mo.getUid())
					.setName(mo.getName())
					.setType(new MetaclassQName(type.getName(), type.getMetamodelURI().toString()))
					.setImageURL("/api/images" + iconService.getIconPath(mo.getIconHash(), metaclassForIcon.getName()))
					.build();
			result.add(summary);
		}
		return result;
	}

}
