package fr.brarivan.ocp.application.permissions.services.api;

import java.util.Set;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.jdbc.core.mapping.AggregateReference;

/**
 * Application Service for Permission-related operations.
 */
public interface IPermissionApplicationService {

    /**
     * Get the access levels for the current user on a specific project.
     *
     * @param project
     *            the project for which to check access levels
     * @return a set of access level strings (e.g., "READ", "WRITE", "ADMIN")
     */
    Set<String> getCurrentUserProjectAccessLevels(AggregateReference<Project, String> project);
}
