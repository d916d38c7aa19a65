/*
 * At each start outside the "test" profile, and within one transaction, brings the four server
 * roles Viewer, Contributor, Administrator and Server Admin in line with their configured
 * permissions. toPermission parses each configured string into a Permission, and the role found by
 * name is updated or, if absent, created. "Server Admin" is the role name
 * DefaultAccountInitializer waits for in a RoleCreatedEvent.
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
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Initializer for the default roles of a server.
 *
 */
@Service
@Profile("!test")
@Order(value = Integer.MIN_VALUE)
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
        var cause = new DefaultRoleCreationRequest(UUID.randomUUID());

        roles.forEach(roleName -> {
            // For "Server Admin" the key is "ocp.role.server-admin.permissions": the name is
            // lowercased, then the space is replaced by a hyphen.
            var property = "ocp.role." + roleName.toLowerCase().replace(" ", "-") + ".permissions";
            List<String> values = Optional.ofNullable(this.environment.getProperty(property, List.class)).orElse(List.of());
            var permissions = values.stream()
                    .map(this::toPermission)
                    .flatMap(Optional::stream)
                    .toList();
            Optional<Role> optionalRole = this.roleSearchService.findByName(roleName);
            if (optionalRole.isPresent()) {
                var role = optionalRole.get();
                this.roleUpdateService.updatePermissions(cause, role.getId(), permissions);
            } else {
                this.roleCreationService.createRole(cause, roleName, permissions);
            }
        });
    }

    /**
     * Splits "resourceType:action[:resourceId]" on colons. "project:read:42" gives three parts and
     * a scoped permission, and "project:read" gives two parts and no resource id, while "project"
     * or "a:b:c:d" yields an empty Optional. Because String.split drops trailing empty strings,
     * "project:read:" is read as two parts.
     */
    private Optional<Permission> toPermission(String value) {
        var permission = Optional.<Permission>empty();
        var properties = value.split(":");

        if (properties.length == 3) {
            permission = Optional.of(Permission.newPermission().resourceType(properties[0]).action(properties[1]).resourceId(properties[2]).build());
        } else if (properties.length == 2) {
            permission = Optional.of(Permission.newPermission().resourceType(properties[0]).action(properties[1]).build());
        }

        return permission;
    }
}
