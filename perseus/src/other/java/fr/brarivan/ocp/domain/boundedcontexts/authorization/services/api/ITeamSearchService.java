/*
 * Team lookups: an existence check and an Optional by UUID, which is empty when no team matches,
 * plus a paged list of all teams.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * The {@link Team} search service.
 *
 *
 */
public interface ITeamSearchService {

    boolean existsById(UUID teamId);

    Optional<Team> findById(UUID teamId);

    Page<Team> findAll(Pageable pageable);

}
