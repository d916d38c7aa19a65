/*
 * Contract for turning an Organization domain aggregate into the OrganizationDTO returned to
 * clients, as after creation.
 */
package fr.brarivan.ocp.application.organization.services.api;

import fr.brarivan.ocp.application.organization.dto.OrganizationDTO;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;

/**
 * Maps organizations to their DTOs.
 */
public interface IOrganizationMapper {

    OrganizationDTO toDTO(Organization organization);

}
