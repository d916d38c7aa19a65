/*
 * Declares queries on organization team ownerships: the optional ownership of one team, and a
 * keyset-paged Window of an organization's ownerships by its id. It also declares a full list
 * looked up by the organization's name instead of its id.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;

/**
 * Service of the authorization bounded context.
 */
public interface IOrganizationTeamOwnershipSearchService {

    Optional<OrganizationTeamOwnership> findByTeamId(UUID teamId);

    Window<OrganizationTeamOwnership> findAllByOrganizationId(UUID organizationId, KeysetScrollPosition position, int limit);

    List<OrganizationTeamOwnership> findAllByOrganizationName(String organizationName);

}
