/*
 * Links a descriptor model object and its representation object in both directions. Each lookup
 * builds a ModelObjectID from the model uid of the object it was given and an id stored on that
 * object, then loads that id through the model object repository. The target is therefore only
 * searched for in the same model. Any missing link or unknown id gives an empty result rather than
 * an error.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.api.IDescriptorRepresentationMappingService;

import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class DescriptorRepresentationMappingService implements IDescriptorRepresentationMappingService {

	private final IModelObjectRepository modelObjectRepository;
	private final IMetaclassRegistry metaclassRegistry;

	public DescriptorRepresentationMappingService(IModelObjectRepository modelObjectRepository, IMetaclassRegistry metaclassRegistry) {
		this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
		this.metaclassRegistry = Objects.requireNonNull(metaclassRegistry);
	}

	@Override
	public Optional<IModelObject> findDiagramObject(IModelObject descriptorObject) {
		// The outgoing "representation" entry holds the diagram id and must be a String; with no
		// entry the value is null and the result is empty.
		String reprId = (String) descriptorObject.getOutgoing().get("representation");
		return Optional.ofNullable(reprId)
				.map(id -> new ModelObjectID(descriptorObject.getModelUid(), reprId))
				.flatMap(this.modelObjectRepository::findById);
	}

	@Override
	public Optional<IModelObject> findDescriptor(IModelObject representationObject) {
		// An unknown metaclass uid, or a metaclass that is not a representation, leads to empty here.
		if (this.metaclassRegistry.getMetaclassByUid(representationObject.getMetaclassUid()).filter(this.metaclassRegistry::isRepresentation).isEmpty()) {
			return Optional.empty();
		}
		// The descriptor is the representation's parent, so an object with a null parent uid gives
		// an empty result.
		String descriptorId = representationObject.getParentUid();
		return Optional.ofNullable(descriptorId)
				.map(id -> new ModelObjectID(representationObject.getModelUid(), descriptorId))
				.flatMap(this.modelObjectRepository::findById);
	}

}
