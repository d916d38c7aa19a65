/*
 * Read-only contract for finding privileges by a list of identifiers or by account identifier.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.license.Privilege;

import java.util.List;
import java.util.UUID;

/**
 * Used to retrieve {@link Privilege}s.
 */
public interface IPrivilegeSearchService {

    List<Privilege> findAllById(List<String> ids);

    List<Privilege> findAllByAccountId(UUID accountId);
}
