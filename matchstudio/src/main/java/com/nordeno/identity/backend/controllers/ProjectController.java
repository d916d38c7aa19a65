/*
 * Serves the REST endpoints under /rs/project for listing, reading, creating, updating, refreshing
 * and deleting projects, with access rules declared by @PreAuthorize on every endpoint except the
 * listing. Data comes from ProjectService. Every project returned passes through
 * convertProjectEntityToRB, which adds the server type and health from RepositoryService. It
 * exposes the permission list only when the caller counts as a manager of that project. Updates
 * take a snapshot of the stored roles first, so auditPermissions can compare old, requested and
 * resulting roles and write an audit entry per changed user, whether the update succeeds or
 * throws.
 */
package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.components.MatchStudioUserDetails;
import com.nordeno.identity.backend.services.ProjectService;
import com.nordeno.identity.backend.services.ServerService;
import com.nordeno.identity.backend.services.UserService;
import com.nordeno.identity.backend.utils.AuditLogger;
import com.nordeno.identity.common.beans.rest.AllProjectsResponse;
import com.nordeno.identity.common.beans.rest.CreateProjectRB;
import com.nordeno.identity.common.beans.rest.MatchStudioUserRB;
import com.nordeno.identity.common.beans.rest.ProjectRB;
import com.nordeno.identity.common.beans.rest.UserPermission;
import com.nordeno.identity.common.enums.ProjectRole;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.entities.MatchStudioUserEntity;
import com.nordeno.identity.data.entities.ProjectEntity;
import com.nordeno.identity.data.entities.ProjectRoleEntity;
import com.nordeno.identity.data.services.RepositoryService;
import com.nordeno.identity.data.utilities.UserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/rs/project")
public class ProjectController {
    private UserService userService;
    private final ProjectService projectService;
    private final ServerService serverService;
    private final RepositoryService repositoryService;

    @Autowired
    public ProjectController(ProjectService projectService, ServerService serverService, RepositoryService repositoryService, UserService userService) {
        this.projectService = projectService;
        this.userService = userService;
        this.serverService = serverService;
        this.repositoryService = repositoryService;
    }

    /**
     * Lists the caller's projects. The principal is cast to MatchStudioUserDetails to get the user
     * id. The admin flag from the authentication is passed along, so ProjectService decides which
     * projects to return.
     */
    @GetMapping(produces = "application/json")
    public AllProjectsResponse getAllProjects() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        MatchStudioUserEntity studioUser = ((MatchStudioUserDetails) authentication.getPrincipal()).getMatchStudioUser();

        List<ProjectEntity> projectEntities = projectService.getAllProjectsForUser(studioUser.getId(),
                UserUtil.isAdmin(authentication));
        List<ProjectRB> projects = projectEntities.stream().map(this::convertProjectEntityToRB).toList();

        return AllProjectsResponse.builder().projects(projects).build();
    }

    /**
     * An unknown id is reported as IllegalArgumentException with the id in its message, rather
     * than as an empty body.
     */
    @GetMapping(value = "{projectId}", produces = "application/json")
    @PreAuthorize("hasPermission(#projectId, 'project', 'Viewer|Editor|Manager')")
    public ProjectRB getProject(@PathVariable long projectId) {
        ProjectEntity project = projectService.getProjectById(projectId);

        if (project == null) {
            throw new IllegalArgumentException("Project with ID " + projectId + " not found");
        }

        return convertProjectEntityToRB(project);
    }

    @GetMapping(value = "/{projectId}/users", produces = "application/json")
    @PreAuthorize("hasPermission(#projectId, 'project', 'Viewer|Editor|Manager')")
    public List<MatchStudioUserRB> getAllUsersOnProject(@PathVariable long projectId) {
        List<MatchStudioUserEntity> users = projectService.getAllUsersOnProject(projectId);
        return users.stream().map(userService::entityToPasswordlessResponse).toList();
    }

    /**
     * The server is refreshed before conversion, so the server lookup inside
     * convertProjectEntityToRB runs after refreshServerById has returned. A missing project fails
     * before any refresh is attempted.
     */
    @PutMapping(value = "refresh/{projectId}", produces = "application/json")
    @PreAuthorize("hasPermission(#projectId, 'project', 'Viewer|Editor|Manager')")
    public ProjectRB refreshProjectById(@PathVariable long projectId) throws IOException, IdentityException {
        ProjectEntity project = projectService.getProjectById(projectId);
        if (project == null) {
            throw new IllegalArgumentException("Project with ID " + projectId + " not found");
        }

        serverService.refreshServerById(project.getServerId());
        return convertProjectEntityToRB(project);
    }

    /**
     * Creation is limited to the ADMIN role. The response is built from the entity that
     * ProjectService returns.
     */
    @PostMapping(consumes = "application/json", produces = "application/json")
    @PreAuthorize("hasRole('ADMIN')")
    public ProjectRB createProject(@RequestBody CreateProjectRB projectRB) {
        return convertProjectEntityToRB(projectService.createProject(projectRB));
    }

    @PutMapping(consumes = "application/json", produces = "application/json")
    @PreAuthorize("hasPermission(#projectRB, 'Manager')")
    public ProjectRB updateProject(@RequestBody ProjectRB projectRB) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        UserDetails user = (UserDetails) authentication.getPrincipal();
        // The stored roles are read before updateProject runs, so the audit compares against the
        // state from before the change.
        ProjectEntity currentProject = projectService.getProjectById(projectRB.getId());
        List<UserPermission> currentRoles = getCurrentPermissions(currentProject);
        // Any non-null permissions list counts as a change, even one identical to the stored
        // roles. auditPermissions then writes entries only for users whose requested role differs
        // from the old one.
        boolean permissionsChanged = projectRB.getPermissions() != null;

        try {
            ProjectRB result = convertProjectEntityToRB(projectService.updateProject(projectRB));
            if (permissionsChanged) {
                auditPermissions(currentRoles, projectRB.getPermissions(), result.getPermissions(),
                        user.getUsername(), result.getTitle());
            }
            return result;
        } catch (Exception ex) {
            // On failure the old roles are passed as the resulting roles, so every requested
            // change is logged as failed. For example, user 7 stored as Viewer and requested as
            // Editor gives oldRole Viewer, newRole Viewer and requestedRole Editor, which writes a
            // failed change entry. The title falls back to Unknown Project when no project was
            // found, and the original exception is rethrown afterwards.
            if (permissionsChanged) {
                // Log failure for all attempted updates
                auditPermissions(currentRoles, projectRB.getPermissions(), currentRoles,
                        user.getUsername(), currentProject != null ? currentProject.getTitle() : "Unknown Project");
            }
            throw ex;
        }
    }

    /**
     * deleteESIndices defaults to false and is handed straight to ProjectService. Manager access
     * to the project is required.
     */
    @DeleteMapping("{projectId}")
    @PreAuthorize("hasPermission(#projectId, 'project', 'Manager')")
    public void deleteProject(@PathVariable long projectId,
        @RequestParam(defaultValue = "false", required = false) boolean deleteESIndices) throws IOException, IdentityException {
        projectService.deleteProject(projectId, deleteESIndices);
    }

    /**
     * Builds the response body for one project. Permissions are filled only when the caller's role
     * on this project is MANAGER, which admins always are. Any other caller gets an empty list,
     * and UNAUTHORIZED role rows are dropped from the list.
     */
    private ProjectRB convertProjectEntityToRB(ProjectEntity entity) {
        ProjectRole currentUserRole = getCurrentUserRoleForProject(entity.getId());

        List<UserPermission> permissions = new ArrayList<>();
        if (currentUserRole == ProjectRole.MANAGER) {
            permissions = entity.getProjectRoles().stream()
                    .filter(projectRole -> projectRole.getRole() != ProjectRole.UNAUTHORIZED)
                    .map(projectRole -> UserPermission.builder()
                            .userId(projectRole.getUser().getId())
                            .role(projectRole.getRole())
                            .build())
                    .toList();
        }

        // The project's server is looked up on every conversion to supply the server type and
        // cluster health. The builder below assumes this lookup returns a server.
        Server server = repositoryService.getServerById(entity.getServerId());
        return ProjectRB.builder()
                .id(entity.getId())
                .serverId(entity.getServerId())
                .serverType(server.getServerType())
                .projectHealth(server.getClusterHealth())
                .title(entity.getTitle())
                .description(entity.getDescription())
                .createdDate(entity.getCreatedDate())
                .lastEditedDate(entity.getLastEditedDate())
                .permissions(permissions)
                .isLocked(entity.isLocked())
                .build();
    }

    /**
     * Resolves the caller's role on a project. Admins short-circuit to MANAGER. Otherwise it uses
     * the first role entry on the user whose project id equals projectId, or UNAUTHORIZED when
     * none matches. Long ids are compared with equals, so ids outside the boxed cache still match.
     */
    private ProjectRole getCurrentUserRoleForProject(Long projectId) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Admin users are always a project manager
        if (UserUtil.isAdmin(authentication)) {
            return ProjectRole.MANAGER;
        }

        MatchStudioUserEntity studioUser = ((MatchStudioUserDetails) authentication.getPrincipal()).getMatchStudioUser();
        return studioUser.getProjectRoles().stream()
                .filter(projectRole -> projectRole.getProject().getId().equals(projectId))
                .map(ProjectRoleEntity::getRole)
                .findFirst()
                .orElse(ProjectRole.UNAUTHORIZED);
    }

    /**
     * Writes one audit entry for each requested permission whose role differs from the stored one.
     * Users absent from either map count as UNAUTHORIZED. Success is judged by comparing the
     * resulting role to the requested one, not by whether an exception occurred. Collectors.toMap
     * throws IllegalStateException if a list holds the same user id twice.
     */
    private void auditPermissions(List<UserPermission> oldPermissions,
                                  List<UserPermission> requestedPermissions,
                                  List<UserPermission> updatedPermissions, String actor,
                                  String title) {
        Map<Long, ProjectRole> oldMap = oldPermissions.stream()
                .collect(Collectors.toMap(UserPermission::getUserId, UserPermission::getRole));

        Map<Long, ProjectRole> updatedMap = updatedPermissions.stream()
                .collect(Collectors.toMap(UserPermission::getUserId, UserPermission::getRole));

        for (UserPermission requestedPermission : requestedPermissions) {
            // A null requested role is treated as a request to revoke access.
            ProjectRole requestedRole = (requestedPermission.getRole() == null) ? ProjectRole.UNAUTHORIZED : requestedPermission.getRole();
            Long userId = requestedPermission.getUserId();
            String username = userService.getUsernameById(userId);

            // An id that the user service cannot resolve to a name is logged as a failed grant or
            // revoke and then skipped, because no username exists for the message.
            if (username == null) {
                AuditLogger.log("Update User Permission", false,
                        requestedRole != ProjectRole.UNAUTHORIZED ?
                                String.format("Failed to grant %s access to '%s' for unknown user with id: %d",
                                        requestedRole.getDisplayName(), title, userId) :
                                String.format("Failed to revoke access to '%s' for unknown user with id: %d",
                                        title, userId), actor);
                continue;
            }

            ProjectRole oldRole = oldMap.getOrDefault(userId, ProjectRole.UNAUTHORIZED);
            ProjectRole newRole = updatedMap.getOrDefault(userId, ProjectRole.UNAUTHORIZED);
            // For example, old Viewer, requested Editor and updated Editor gives true and a
            // changed-to entry. If the updated role stays Viewer, the result is false and the
            // failure entry names Editor.
            boolean updateSuccessful = newRole == requestedRole;

            // A request equal to the old role produces no entry. This includes revoking a user who
            // has no role.
            if (!requestedRole.equals(oldRole)) {
                // New permission granted
                if (oldRole == ProjectRole.UNAUTHORIZED) {
                    AuditLogger.log("Update User Permission", updateSuccessful,
                            updateSuccessful ?
                                    String.format("%s was granted %s access to '%s'",
                                            username, newRole.getDisplayName(), title) :
                                    String.format("Failed to grant %s %s access to '%s'",
                                            username, requestedRole.getDisplayName(), title), actor);
                // Permission removed
                } else if (requestedRole == ProjectRole.UNAUTHORIZED) {
                    // The revoke messages name the old role, since the requested role here is
                    // UNAUTHORIZED.
                    AuditLogger.log("Update User Permission", updateSuccessful,
                            updateSuccessful ?
                                    String.format("%s's %s access to '%s' has been revoked",
                                            username, oldRole.getDisplayName(), title) :
                                    String.format("Failed to revoke %s's %s access to '%s'",
                                            username, oldRole.getDisplayName(), title), actor);
                // Permission changed
                } else {
                    // The success text shows the role actually reached, and the failure text shows
                    // the requested role that was not reached.
                    AuditLogger.log("Update User Permission", updateSuccessful,
                            updateSuccessful ?
                                    String.format("%s's %s access to '%s' has been changed to %s",
                                            username, oldRole.getDisplayName(), title, newRole.getDisplayName()) :
                                    String.format("Failed to change %s's %s access to '%s' to %s",
                                            username, oldRole.getDisplayName(), title, requestedRole.getDisplayName()), actor);
                }
            }
        }
    }

    /**
     * Copies a project's role rows into UserPermission values. A null project or null role
     * collection gives an empty list. Unlike convertProjectEntityToRB, it keeps UNAUTHORIZED rows,
     * which auditPermissions treats the same as absent entries.
     */
    private List<UserPermission> getCurrentPermissions(ProjectEntity project) {
        List<UserPermission> currentRoles = new ArrayList<>();
        if (project != null && project.getProjectRoles() != null) {
            currentRoles = project.getProjectRoles().stream()
                    .map(roleEntity -> UserPermission.builder()
                            .userId(roleEntity.getUser().getId())
                            .role(roleEntity.getRole())
                            .build())
                    .toList();
        }
        return currentRoles;
    }
}
