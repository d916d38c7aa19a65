/*
 * At startup, makes sure the Viewer, Contributor, Administrator and Server Admin roles exist with
 * permissions read from configuration, all within one transaction. For each role it derives a
 * property key and parses each configured string into a Permission, dropping strings it cannot
 * parse. It then updates the existing role of that name or creates a new one. The default account
 * initializer reacts to a creation event for the Server Admin role.
 */
package fr.brarivan.ocp.application.initialization;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Permission;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleUpdateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service used to create default roles into database at application startup.
 *
 */
@Service
public class DefaultRoleInitializer implements CommandLineRunner {

    private final Environment environment;

    private final IRoleSearchService roleSearchService;

    private final IRoleCreationService roleCreationService;

    private final IRoleUpdateService roleUpdateService;

    public DefaultRoleInitializer(Environment environment, IRoleSearchService roleSearchService, IRoleCreationService roleCreationService,
            IRoleUpdateService roleUpdateService) {
        this.environment = Objects.requireNonNull(environment);
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
        this.roleCreationService = Objects.requireNonNull(roleCreationService);
        this.roleUpdateService = Objects.requireNonNull(roleUpdateService);
    }

    @Override
    @Transactional
    public void run(String... args) throws Exception {
        List<String> roles = new ArrayList<>();
        roles.add("Viewer");
        roles.add("Contributor");
        roles.add("Administrator");
        roles.add("Server Admin");

        DefaultRoleCreationRequest cause = new DefaultRoleCreationRequest(UUID.randomUUID());
        roles.forEach(roleName -> {
            // Lower-casing and replacing spaces with hyphens gives keys such as
            // ocp.role.viewer.permissions and ocp.role.server-admin.permissions.
            String property = "ocp.role." + roleName.toLowerCase().replace(" ", "-") + ".permissions";
            // A missing property gives an empty list, so the role is still created or updated,
            // with no permissions.
            List<String> values = Optional.ofNullable(this.environment.getProperty(property, List.class)).orElse(List.of());
            // A string that does not parse maps to an empty Optional, and flatMap drops it without
            // any warning.
            List<Permission> permissions = values.stream().map(this::toPermission).flatMap(Optional::stream).toList();
            Optional<Role> optionalRole = this.roleSearchService.findByName(roleName);
            if (optionalRole.isPresent()) {
                Role role = optionalRole.get();
                this.roleUpdateService.updatePermissions(cause, role.getId(), permissions);
            } else {
                this.roleCreationService.createRole(cause, roleName, permissions);
            }
        });
    }

    /**
     * Splits the value on colons. Three parts give resourceType, action and resourceId; two parts
     * give a permission without a resource id; any other count gives an empty Optional. Example:
     * "project:read" has two parts, and "a:b:c:d" has four and is rejected.
     */
    private Optional<Permission> toPermission(String value) {
        Optional<Permission> optionalPermission = Optional.empty();

        // String.split drops trailing empty strings, so "project:read:" yields two parts and is
        // treated like "project:read". An empty string yields one part and is rejected.
        String[] properties = value.split(":");
        if (properties.length == 3) {
            Permission permission = Permission.newPermission().resourceType(properties[0]).action(properties[1]).resourceId(properties[2]).build();
            optionalPermission = Optional.of(permission);
        } else if (properties.length == 2) {
            Permission permission = Permission.newPermission().resourceType(properties[0]).action(properties[1]).build();
            optionalPermission = Optional.of(permission);
        }

        return optionalPermission;
    }
}
