/*
 * At application startup, makes sure the READ, WRITE and ADMIN project roles exist with the
 * permissions listed in configuration. For each name it builds a property key and reads a list of
 * permission strings, which is empty when the property is absent. It wraps each string in a
 * ProjectPermission, then either updates the existing role with that name or creates the role.
 * Every update and creation in one run shares a single cause object.
 */
package fr.brarivan.ocp.application.initialization;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectPermission;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectRole;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectRoleCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectRoleSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectRoleUpdateService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Service used to create default project roles into database at application startup.
 *
 */
@Component
public class DefaultProjectRoleInitializer implements CommandLineRunner {

    private final Environment environment;

    private final IProjectRoleSearchService projectRoleSearchService;

    private final IProjectRoleCreationService projectRoleCreationService;

    private final IProjectRoleUpdateService projectRoleUpdateService;

    public DefaultProjectRoleInitializer(Environment environment, IProjectRoleSearchService projectRoleSearchService,
            IProjectRoleCreationService projectRoleCreationService, IProjectRoleUpdateService projectRoleUpdateService) {
        this.environment = Objects.requireNonNull(environment);
        this.projectRoleSearchService = Objects.requireNonNull(projectRoleSearchService);
        this.projectRoleCreationService = Objects.requireNonNull(projectRoleCreationService);
        this.projectRoleUpdateService = Objects.requireNonNull(projectRoleUpdateService);
    }

    @Override
    public void run(String... args) throws Exception {
        DefaultProjectRoleCreationRequest cause = new DefaultProjectRoleCreationRequest(UUID.randomUUID());
        List<String> projectRoles = List.of("READ", "WRITE", "ADMIN");
        projectRoles.forEach(projectRoleName -> {

            // The name is appended directly after "project", so READ reads the key
            // ocp.role.projectread.permissions. None of the three names contains a space, so the
            // replace leaves them unchanged.
            String property = "ocp.role.project" + projectRoleName.toLowerCase().replace(" ", "-") + ".permissions";
            // An unset property yields null, which becomes an empty list, and that empty
            // permission list is still passed to the update or creation.
            List<String> values = Optional.ofNullable(this.environment.getProperty(property, List.class)).orElse(List.of());
            // Each configured string becomes a ProjectPermission as is; unlike the server roles,
            // nothing is split or dropped.
            List<ProjectPermission> projectPermissions = values.stream().map(ProjectPermission::new).toList();
            Optional<ProjectRole> optionalProjectRole = this.projectRoleSearchService.findByName(projectRoleName);
            // An existing role is sent to the update service on every startup, so configuration
            // changes reach it; only missing roles are created.
            if (optionalProjectRole.isPresent()) {
                ProjectRole projectRole = optionalProjectRole.get();
                this.projectRoleUpdateService.updateProjectPermissions(cause, projectRole.getId(), projectPermissions);
            } else {
                this.projectRoleCreationService.createProjectRole(cause, projectRoleName, projectPermissions);
            }
        });
    }

}
