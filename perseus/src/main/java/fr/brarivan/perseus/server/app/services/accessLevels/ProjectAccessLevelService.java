/*
 * Translates a textual access level into a permission id and asks the injected permission
 * evaluator whether the current caller holds that permission on a given project. The caller is the
 * authentication in the current Spring security context. hasAccessLevel only answers yes or no.
 * checkAccessLevel builds on it: it logs a warning and throws AccessForbiddenException when the
 * answer is no. Both methods read the caller from the thread's security context, so they must run
 * on the thread that carries the request's authentication.
 */
package fr.brarivan.perseus.server.app.services.accessLevels;

import fr.brarivan.ocp.application.initialization.api.IOCPPermissionEvaluator;
import fr.brarivan.perseus.server.common.services.api.AccessForbiddenException;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;

import java.security.Principal;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ProjectAccessLevelService implements IProjectAccessLevelService {

	/** Project OCP resource type id. */
	private static final String PROJECT_RESOURCE_TYPE = "Project"; //$NON-NLS-1$

	/** OCP permission id for the READ access level. */
	private static final String READ = "view"; //$NON-NLS-1$

	/** OCP permission id for the WRITE access level. */
	private static final String WRITE = "edit"; //$NON-NLS-1$

	/** OCP permission id for the ADMIN access level. */
	private static final String ADMIN = "admin"; //$NON-NLS-1$

	private static final Logger LOG = LoggerFactory.getLogger(ProjectAccessLevelService.class);

	private final IOCPPermissionEvaluator permissionEvaluator;

	/**
	 * The evaluator is required: a null argument fails here with NullPointerException rather than
	 * on the first permission check.
	 */
	public ProjectAccessLevelService(IOCPPermissionEvaluator permissionEvaluator) {
		this.permissionEvaluator = Objects.requireNonNull(permissionEvaluator);
	}

	@Override
	public boolean hasAccessLevel(String projectId, String accessLevel) {
		// The project id is passed as the target id, with the resource type "Project". An
		// unsupported level throws from toPermission before the evaluator is reached.
		return this.permissionEvaluator.hasPermission(SecurityContextHolder.getContext().getAuthentication(), projectId, PROJECT_RESOURCE_TYPE, toPermission(accessLevel));
	}

	@Override
	public void checkAccessLevel(String projectId, String accessLevel) throws AccessForbiddenException {
		if (!hasAccessLevel(projectId, accessLevel)) {
			// When there is no authentication the optional falls back to null, which String.format
			// prints as the text "null".
			LOG.warn(String.format("%s - Operation rejected because access level '%s' is required.", Optional.ofNullable(SecurityContextHolder.getContext().getAuthentication()).map(Principal::getName).orElse(null), accessLevel)); //$NON-NLS-1$
			throw new AccessForbiddenException(String.format("%s access level required.", accessLevel)); //$NON-NLS-1$
		}
	}

	private static String toPermission(String accessLevel) {
		String res;
		// Only the exact upper-case names READ, WRITE and ADMIN are accepted, so "read" or any
		// other spelling reaches the default branch. A null level makes the string switch throw
		// NullPointerException.
		switch (accessLevel) {
		case "READ": //$NON-NLS-1$
			res = READ;
			break;
		case "WRITE": //$NON-NLS-1$
			res = WRITE;
			break;
		case "ADMIN": //$NON-NLS-1$
			res = ADMIN;
			break;
		default:
			throw new IllegalArgumentException(String.format("%s - Unsupported accessLevel: '%s'", Optional.ofNullable(SecurityContextHolder.getContext().getAuthentication()).map(Principal::getName).orElse(null), accessLevel)); //$NON-NLS-1$
		}
		return res;
	}
}
