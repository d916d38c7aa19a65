/*
 * Declares organization lookups by name, by id or by a list of ids, and by an account's relation
 * to them. That covers a list where ownerId is admin, and keyset-paged Windows for an owner id or
 * a member id. Single lookups return Optional, so absence is not an error.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;

/**
 * Service of the authorization bounded context.
 */
public interface IOrganizationSearchService {

    Optional<Organization> findByName(String name);

    List<Organization> findAllWhereOwnerIdIsAdmin(UUID ownerId);

    Window<Organization> findAllByOwnerId(UUID ownerId, KeysetScrollPosition position, int limit);

    Window<Organization> findAllByMemberId(UUID memberId, KeysetScrollPosition position, int limit);

    List<Organization> findAllById(List<UUID> organizationIds);

    Optional<Organization> findById(UUID organizationId);

}
