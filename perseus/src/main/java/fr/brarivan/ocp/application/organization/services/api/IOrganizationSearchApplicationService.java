/*
 * Contract for reading organizations as DTOs: an optional lookup by exact name, and a
 * keyset-paginated, filterable listing of the organizations that a given user owns.
 */
package fr.brarivan.ocp.application.organization.services.api;

import fr.brarivan.ocp.application.organization.dto.OrganizationDTO;

import java.util.Map;
import java.util.Optional;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;

/**
 * Searches organizations.
 */
public interface IOrganizationSearchApplicationService {

    Optional<OrganizationDTO> findByName(String name);

    Window<OrganizationDTO> findOwnedOrganizations(String username, KeysetScrollPosition position, int limit, Map<String, Object> filter);

}
