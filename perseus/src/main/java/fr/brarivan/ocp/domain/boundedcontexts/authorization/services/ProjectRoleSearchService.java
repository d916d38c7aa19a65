/*
 * Looks up project roles by exact name, by id, or all at once. Each call goes straight to the
 * project role repository with no added filtering, checks or mapping.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectRole;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IProjectRoleRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectRoleSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Used to manage project roles.
 */
@Service
public class ProjectRoleSearchService implements IProjectRoleSearchService {
    private final IProjectRoleRepository projectRoleRepository;

    public ProjectRoleSearchService(IProjectRoleRepository projectRoleRepository) {
        this.projectRoleRepository = Objects.requireNonNull(projectRoleRepository);
    }

    /**
     * An unknown name yields whatever the repository returns, an empty Optional, rather than an
     * exception thrown here.
     */
    @Override
    public Optional<ProjectRole> findByName(String projectRoleName) {
        return this.projectRoleRepository.findByName(projectRoleName);
    }

    @Override
    public List<ProjectRole> findAll() {
        return this.projectRoleRepository.findAll();
    }

    /**
     * Same pass-through for ids: no validation of the UUID is done before the repository call.
     */
    @Override
    public Optional<ProjectRole> findById(UUID id) {
        return this.projectRoleRepository.findById(id);
    }
}
