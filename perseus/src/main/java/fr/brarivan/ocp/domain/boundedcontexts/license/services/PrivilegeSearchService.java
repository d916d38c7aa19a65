/*
 * Looks up privileges through IPrivilegeRepository, either by a list of identifiers or by owning
 * account, and returns the repository's lists unchanged.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services;

import fr.brarivan.ocp.domain.boundedcontexts.license.Privilege;
import fr.brarivan.ocp.domain.boundedcontexts.license.repositories.IPrivilegeRepository;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.IPrivilegeSearchService;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Used to find privileges related to license.
 */
@Service
public class PrivilegeSearchService implements IPrivilegeSearchService {

    private final IPrivilegeRepository privilegeRepository;

    public PrivilegeSearchService(IPrivilegeRepository privilegeRepository) {
        this.privilegeRepository = Objects.requireNonNull(privilegeRepository);
    }

    @Override
    public List<Privilege> findAllById(List<String> privilegeIds) {
        return this.privilegeRepository.findAllById(privilegeIds);
    }

    @Override
    public List<Privilege> findAllByAccountId(UUID accountId) {
        // The current instant is taken at every call and handed to the repository, so the account
        // query is evaluated against the moment of each call rather than a fixed time.
        return this.privilegeRepository.findAllByAccountId(accountId, Instant.now());
    }
}
