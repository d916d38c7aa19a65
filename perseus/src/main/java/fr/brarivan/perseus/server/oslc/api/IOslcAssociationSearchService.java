package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDTO;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDescriptorDTO;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Lookups of OSLC associations and their descriptors by project, root services URI or association
 * ID.
 */
public interface IOslcAssociationSearchService {
	/**
	 * Search list of all OSLC associations of a project.
	 * @param projectId the projectId to lookup.
	 * @return a List of OslcAssociations that matches the project id.
	 */
	List<OslcAssociationDTO> getOslcAssociationByProjectId(String projectId) throws AuthenticationRequired;

	/**
	 * Search list of all OSLC association descriptors.
	 *
	 * OSLC associations having the same descriptor can be seen as one since there are
	 * duplicates.
	 *
	 * @param projectId the need project's id or null
	 * @return list of all descriptor of all associations
	 */
	List<OslcAssociationDescriptorDTO> getOslcAssociationDescriptorsByProjectId(String projectId);
	/**
	 * Lists the descriptors of associations pointing at the given root services URI; duplicates
	 * sharing a descriptor count as one.
	 */
	List<OslcAssociationDescriptorDTO> getOslcAssociationDescriptorsByRootServicesUri(String rootServicesUri);

	/**
	 * Lookup for OSLC association descriptor information from the association ID.
	 * @param associationId the association ID.
	 * @return the DTO, if found.
	 */
	Optional<OslcAssociationDescriptorDTO> getOslcAssociationDescriptor(UUID associationId);
}
