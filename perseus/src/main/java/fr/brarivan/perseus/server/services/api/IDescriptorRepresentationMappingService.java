package fr.brarivan.perseus.server.services.api;

import fr.brarivan.perseus.server.IModelObject;

import java.util.Optional;

/**
 * Service used to find the cross reference between a descriptor and its
 * diagram object.
 *
 */
public interface IDescriptorRepresentationMappingService {

    /**
     * Returns empty when the object has no linked diagram object.
     */
    Optional<IModelObject> findDiagramObject(IModelObject modelObject);

    /**
     * Reverse lookup of findDiagramObject. Empty when no descriptor is linked.
     */
    Optional<IModelObject> findDescriptor(IModelObject modelObject);

}
