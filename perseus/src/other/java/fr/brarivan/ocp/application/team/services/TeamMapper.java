/*
 * Turns a Team aggregate into a TeamDTO, replacing each access rule's project role reference with
 * a DTO that includes the role's name. Each call loads every project role once, indexes them by
 * id, then resolves each rule through that map, so a single query serves all of the team's rules.
 * The read-only transaction covers both the role load and the reads of the team's rules.
 */
package fr.brarivan.ocp.application.team.services;

import fr.brarivan.ocp.application.projectrole.dto.ProjectRoleDTO;
import fr.brarivan.ocp.application.team.dto.ProjectAccessRuleDTO;
import fr.brarivan.ocp.application.team.dto.TeamDTO;
import fr.brarivan.ocp.application.team.services.api.ITeamMapper;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectRole;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectRoleSearchService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TeamMapper implements ITeamMapper {

    private final IProjectRoleSearchService projectRoleSearchService;

    public TeamMapper(IProjectRoleSearchService projectRoleSearchService) {
        this.projectRoleSearchService = Objects.requireNonNull(projectRoleSearchService);
    }

    @Transactional(readOnly = true)
    @Override
    public TeamDTO toDTO(Team team) {
        // Every role is loaded on each call, so mapping a page of teams loads the whole role list
        // once per team.
        List<ProjectRole> projectRoles = this.projectRoleSearchService.findAll();
        // Collectors.toMap throws IllegalStateException if two roles share an id.
        Map<UUID, ProjectRole> idToRole = projectRoles.stream().collect(Collectors.toMap(ProjectRole::getId, Function.identity()));
        List<ProjectAccessRuleDTO> projectAccessRules = team.getProjectAccessRules().stream()
                .map(rule -> {
                    // Every rule's role id must be among the loaded roles; otherwise role is null
                    // here and building the role DTO below throws.
                    ProjectRole role = idToRole.get(rule.getProjectRole().getId());
                    // The project reference's id becomes the DTO's string projectId; the role DTO
                    // keeps only its id and name.
                    return new ProjectAccessRuleDTO(rule.getId(), rule.getProject().getId(),
                            new ProjectRoleDTO(role.getId(), role.getName()));
                })
                .toList();

        // Rules keep the order in which getProjectAccessRules streams them.
        return new TeamDTO(team.getId(), team.getName(), projectAccessRules);
    }
}
