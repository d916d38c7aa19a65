/*
 * Declares queries on organization project ownerships. The paged variant takes an organization id,
 * a keyset position and a limit, and returns a Window of String values rather than ownership
 * objects. The two list variants return whole ownerships by project id or by organization id.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationProjectOwnership;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;

/**
 * Service of the authorization bounded context.
 */
public interface IOrganizationProjectOwnershipSearchService {

    Window<String> findAllByOrganizationId(UUID organizationId, KeysetScrollPosition position, int limit);

    List<OrganizationProjectOwnership> findAllByProjectId(String projectId);

    List<OrganizationProjectOwnership> findAllByOrganizationId(UUID organizationId);

}
