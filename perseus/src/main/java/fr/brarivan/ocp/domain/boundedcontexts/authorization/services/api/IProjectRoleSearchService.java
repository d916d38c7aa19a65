/*
 * Read-only lookups of project roles: by name or by id, each giving an Optional that is empty when
 * none matches, or all roles as a list.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectRole;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * The {@link ProjectRole} search service.
 *
 *
 */
public interface IProjectRoleSearchService {

    Optional<ProjectRole> findByName(String name);

    List<ProjectRole> findAll();

    Optional<ProjectRole> findById(UUID id);

}
