/*
 * Declares read-only team lookups: one optional team by id, a list of teams by ids, and a page of
 * all teams shaped by the given pageable.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Service used to search for teams.
 */
public interface ITeamSearchService {
    Optional<Team> findById(UUID teamId);

    List<Team> findAllByIds(List<UUID> teamIds);

    Page<Team> findAll(Pageable pageable);

}
