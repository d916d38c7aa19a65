/*
 * At each application start outside the "test" profile, makes the three project roles READ, WRITE
 * and ADMIN match the permissions configured for them. For each name it reads a configuration list
 * and wraps every entry in a ProjectPermission. It then updates the permissions of the role found
 * by that name, or creates the role when none exists, so repeated starts do not duplicate roles.
 * The lowest possible order value makes this runner precede runners with a higher order.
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
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Initializer for the default project roles of a server.
 *
 */
@Service
@Profile("!test")
@Order(value = Integer.MIN_VALUE)
public class DefaultProjectRoleInitializer implements CommandLineRunner {

    private final Environment environment;
    private final IProjectRoleSearchService projectRoleSearchService;
    private final IProjectRoleCreationService projectRoleCreationService;
    private final IProjectRoleUpdateService projectRoleUpdateService;

    public DefaultProjectRoleInitializer(Environment environment, IProjectRoleSearchService projectRoleSearchService, IProjectRoleCreationService projectRoleCreationService,
            IProjectRoleUpdateService projectRoleUpdateService) {
        this.environment = Objects.requireNonNull(environment);
        this.projectRoleSearchService = Objects.requireNonNull(projectRoleSearchService);
        this.projectRoleCreationService = Objects.requireNonNull(projectRoleCreationService);
        this.projectRoleUpdateService = Objects.requireNonNull(projectRoleUpdateService);
    }

    @Override
    public void run(String... args) throws Exception {
        // A single request id is the cause for every update and creation of this run.
        var cause = new DefaultProjectRoleCreationRequest(UUID.randomUUID());

        var projectRoles = List.of("READ", "WRITE", "ADMIN");
        projectRoles.forEach(projectRoleName -> {
            // Builds the key from the lowercased name, so "ADMIN" gives
            // "ocp.role.project.admin.permissions"; spaces would become hyphens, though none of
            // these names has one.
            var property = "ocp.role.project." + projectRoleName.toLowerCase().replace(" ", "-") + ".permissions";
            // A missing property yields an empty list, so the role is created, or updated, with no
            // permissions.
            List<String> values = Optional.ofNullable(this.environment.getProperty(property, List.class)).orElse(List.of());
            // Entries are not parsed or filtered here; each string becomes one ProjectPermission
            // as it stands.
            var projectPermissions = values.stream()
                    .map(ProjectPermission::new)
                    .toList();

            Optional<ProjectRole> optionalProjectRole = this.projectRoleSearchService.findByName(projectRoleName);
            if (optionalProjectRole.isPresent()) {
                var projectRole = optionalProjectRole.get();
                this.projectRoleUpdateService.updateProjectPermissions(cause, projectRole.getId(), projectPermissions);
            } else {
                this.projectRoleCreationService.createProjectRole(cause, projectRoleName, projectPermissions);
            }
        });
    }
}
