/*
 * Converts an Organization domain entity into the API-facing OrganizationDTO by copying its id and
 * name; the search application service uses it for both single and paged lookups.
 */
package fr.brarivan.ocp.application.organization.services;

import fr.brarivan.ocp.application.organization.dto.OrganizationDTO;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationMapper;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;

import org.springframework.stereotype.Service;

@Service
public class OrganizationMapper implements IOrganizationMapper {

    @Override
    public OrganizationDTO toDTO(Organization organization) {
        return new OrganizationDTO(organization.getId(), organization.getName());
    }
}
