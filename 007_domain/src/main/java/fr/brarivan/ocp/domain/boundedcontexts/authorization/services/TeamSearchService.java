package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.ITeamRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamSearchService;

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
        this.teamRepository = Objects.requireNonNull(teamRepository);
    }

    @Override
    public boolean existsById(UUID teamId) {
        // Every lookup is limited to the current account as owner, so a team owned by someone else
        // looks absent.
        return this.teamRepository.existsByIdAndOwner(teamId, AccountIdProvider.getCurrentAccount().getId());
    }

    @Override
    public Optional<Team> findById(UUID teamId) {
        return this.teamRepository.findByIdAndOwner(teamId, AccountIdProvider.getCurrentAccount().getId());
    }

    @Override
    public Page<Team> findAll(Pageable pageable) {
        // Paging is left to the repository; only teams owned by the current account are listed.
        return this.teamRepository.findAllByOwner(AccountIdProvider.getCurrentAccount().getId(), pageable);
    }
}
