/*
 * Declares a single lookup from an owning project id to an optional OSLC association descriptor.
 */
package fr.brarivan.perseus.server.polarion.domain.api;

import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDescriptorDTO;

import java.util.Optional;

public interface IPolarionAssociationService {

    Optional<OslcAssociationDescriptorDTO> findConfiguredAssociation(String owningProjectId);

}
