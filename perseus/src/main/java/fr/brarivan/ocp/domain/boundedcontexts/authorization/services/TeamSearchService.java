/*
 * Read-only team lookups that pass each query straight to the team repository, adding no
 * filtering, checks or changes of their own.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.ITeamRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link ITeamSearchService}.
 *
 */
@Service
public class TeamSearchService implements ITeamSearchService {

    private final ITeamRepository teamRepository;

    /**
     * TeamSearchService constructor.
     * @param teamRepository the team repository
     */
    public TeamSearchService(ITeamRepository teamRepository) {
        // A null repository fails here, when the service is built, rather than at the first
        // lookup.
        this.teamRepository = Objects.requireNonNull(teamRepository);
    }

    @Override
    public Optional<Team> findById(UUID teamId) {
        // An unknown id gives an empty Optional rather than a failure result, unlike the update
        // and deletion services, which turn it into a not-found failure.
        return this.teamRepository.findById(teamId);
    }

    @Override
    public List<Team> findAllByIds(List<UUID> teamIds) {
        return this.teamRepository.findAllById(teamIds);
    }

    @Override
    public Page<Team> findAll(Pageable pageable) {
        // The page size, number and sort come entirely from the caller's Pageable.
        return this.teamRepository.findAll(pageable);
    }
}
