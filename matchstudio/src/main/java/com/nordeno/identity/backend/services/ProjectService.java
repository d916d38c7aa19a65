/*
 * Creates, lists, updates and deletes projects, and controls which users can see them through
 * per-user role records. Project visibility and the member list skip users whose role is
 * UNAUTHORIZED. Revoking a user's access keeps that role record and marks it UNAUTHORIZED.
 * createProject checks the server, builds the role records, saves the project, and only then adds
 * a default match configuration plus one per requested parameter universe, because those records
 * need the saved project's ID. deleteProject clears the records that depend on a project in a
 * fixed order and removes the project row last. Most lookups that miss throw
 * IllegalArgumentException, but the single-project getters return null instead.
 */
package com.nordeno.identity.backend.services;

import com.nordeno.identity.common.beans.rest.CreateProjectRB;
import com.nordeno.identity.common.beans.rest.EvaluateAccuracyRB;
import com.nordeno.identity.common.beans.rest.ProjectRB;
import com.nordeno.identity.common.beans.rest.UserPermission;
import com.nordeno.identity.common.enums.IdentityErrorEnum;
import com.nordeno.identity.common.enums.MatchStudioRole;
import com.nordeno.identity.common.enums.ProjectRole;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityInvalidRequestException;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.MatchConfiguration;
import com.nordeno.identity.data.entities.MatchConfigurationEntity;
import com.nordeno.identity.data.entities.MatchStudioUserEntity;
import com.nordeno.identity.data.entities.ProjectEntity;
import com.nordeno.identity.data.entities.ProjectRoleEntity;
import com.nordeno.identity.data.repositories.MatchConfigurationRepository;
import com.nordeno.identity.data.repositories.MatchStudioUserRepository;
import com.nordeno.identity.data.repositories.ProjectRepository;
import com.nordeno.identity.data.repositories.RecordCompareTemplateRepository;
import com.nordeno.identity.data.repositories.ServerRepository;

import jakarta.transaction.Transactional;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectService {
    private final ModelMapper modelMapper;
    private final ProjectRepository projectRepository;
    private final MatchStudioUserRepository matchStudioUserRepository;
    private final MatchConfigurationRepository matchConfigurationRepository;
    private final RecordCompareTemplateRepository recordCompareTemplateRepository;
    private final ServerRepository serverRepository;
    private final IndexService indexService;
    private final BatchSearchService batchSearchService;
    private final EvaluateAccuracyService evaluateAccuracyService;
    private final IngestJobService ingestJobService;
    private final InfoService infoService;

    @Autowired
    public ProjectService(ModelMapper modelMapper,
                          ProjectRepository projectRepository,
                          MatchStudioUserRepository matchStudioUserRepository,
                          MatchConfigurationRepository matchConfigurationRepository,
                          RecordCompareTemplateRepository recordCompareTemplateRepository,
                          ServerRepository serverRepository,
                          IndexService indexService,
                          BatchSearchService batchSearchService,
                          EvaluateAccuracyService evaluateAccuracyService,
                          IngestJobService ingestJobService,
                          InfoService infoService) {
        this.modelMapper = modelMapper;
        this.projectRepository = projectRepository;
        this.matchStudioUserRepository = matchStudioUserRepository;
        this.matchConfigurationRepository = matchConfigurationRepository;
        this.recordCompareTemplateRepository = recordCompareTemplateRepository;
        this.serverRepository = serverRepository;
        this.indexService = indexService;
        this.batchSearchService = batchSearchService;
        this.evaluateAccuracyService = evaluateAccuracyService;
        this.ingestJobService = ingestJobService;
        this.infoService = infoService;
    }

    /**
     * Admins get every project unfiltered. Any other user gets the projects where they hold a role
     * other than UNAUTHORIZED, plus the sample project whatever their role on it.
     */
    public List<ProjectEntity> getAllProjectsForUser(Long userId, boolean isAdmin) {
        if (isAdmin) {
            return projectRepository.findAll();
        } else {
            ProjectEntity sampleProject = getSampleProject();
            // With no sample project the ID is null, and p.getId().equals(null) is always false,
            // so only the role test decides. A project's getId() must be non-null here or the
            // filter throws.
            Long sampleProjectId = sampleProject != null ? sampleProject.getId() : null;
            // This loads every project and filters in memory, reading each project's roles and
            // each role's user.
            return projectRepository.findAll().stream()
                    .filter(p -> p.getId().equals(sampleProjectId) || p.getProjectRoles().stream()
                            .anyMatch(r -> r.getUser().getId().equals(userId)
                                    && !ProjectRole.UNAUTHORIZED.equals(r.getRole())))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown project ID. The result holds new, unsaved
     * user objects that carry only the ID and display name, so other user fields are never
     * exposed.
     */
    public List<MatchStudioUserEntity> getAllUsersOnProject(Long projectId) {
        ProjectEntity projectEntity = projectRepository.findById(projectId)
                .orElseThrow(() -> new IllegalArgumentException("Project with ID " + projectId + " not found"));
        return projectEntity.getProjectRoles().stream()
                .filter(roleEntity -> roleEntity.getRole() != ProjectRole.UNAUTHORIZED) // don't add unauthorized users
                .map(roleEntity -> {
                    MatchStudioUserEntity user = new MatchStudioUserEntity();
                    user.setId(roleEntity.getUser().getId());
                    user.setDisplayName(roleEntity.getUser().getDisplayName());
                    return user;
                }).collect(Collectors.toList());
    }

    /**
     * Returns null rather than throwing when the ID is unknown, so callers must check for it.
     */
    public ProjectEntity getProjectById(Long projectId) {
        return projectRepository.findById(projectId).orElse(null);
    }

    public ProjectEntity getSampleProject() {
        return projectRepository.findSampleProject().orElse(null);
    }

    /**
     * The whole creation, including the default and universe match configurations, runs in one
     * transaction, so a failure such as an unknown user ID rolls back the project too.
     */
    @Transactional
    public ProjectEntity createProject(CreateProjectRB project) {
        // Both a null server ID and an ID with no server row are rejected before anything is built
        // or saved.
        Long serverId = project.getServerId();
        if (serverId == null || !serverRepository.existsById(serverId)) {
            throw new IdentityInvalidRequestException(
                    IdentityErrorEnum.ERR_MATCH_STUDIO_PROJECT_CREATION_ERROR,
                    "Server with ID " + project.getServerId() + " not found");
        }

        ProjectEntity projectEntity = ProjectEntity.builder()
                .serverId(project.getServerId())
                .title(project.getTitle())
                .description(project.getDescription())
                .isLocked(project.isLocked())
                .createdDate(ZonedDateTime.now())
                .lastEditedDate(ZonedDateTime.now())
                .projectRoles(new ArrayList<>())
                .build();

        // Prepare permissions
        List<UserPermission> permissions = project.getPermissions();

        // If project is not *locked*, all admins are managers
        if (!project.isLocked()) {
            // retrieve all admins
            List<Long> adminIds = matchStudioUserRepository.findByRole(MatchStudioRole.ROLE_ADMIN).stream()
                    .map(MatchStudioUserEntity::getId)
                    .toList();

            // For an unlocked project, every admin ends up as MANAGER and any role requested for
            // an admin is discarded. For example, requested (user 1, role R) and (user 5, role S)
            // with admins 5 and 9 gives (1, R), (5, MANAGER), (9, MANAGER): non-admin requests
            // come first, then the admins.
            permissions = Stream.concat(
                    // keep the requested permissions for non-admin users
                    project.getPermissions().stream().filter(p -> !adminIds.contains(p.getUserId())),
                    // all admins have role of MANAGER
                    adminIds.stream().map(id -> new UserPermission(id, ProjectRole.MANAGER))
            ).toList();
        }

        // Add permissions
        for (UserPermission permission : permissions) {
            // A permission with a null role creates no role record, so that user gets no access.
            // An unknown user ID throws and aborts the creation.
            if (permission.getRole() != null) {
                MatchStudioUserEntity userEntity = matchStudioUserRepository.findById(permission.getUserId())
                        .orElseThrow(() -> new IllegalArgumentException(
                                "User with ID " + permission.getUserId() + " not found"));
                ProjectRoleEntity projectRole = new ProjectRoleEntity();
                projectRole.setRole(permission.getRole());
                // The role is added to both the project and the user through their own add
                // methods, which link the two sides.
                projectEntity.addProjectRole(projectRole);
                userEntity.addProjectRole(projectRole);
            }
        }

        // The saved entity returned here is the one whose ID the configuration records below refer
        // to, which is why the project is saved before they are created.
        projectEntity = projectRepository.save(projectEntity);

        // Add default parameter configuration and the requested parameter universes
        setUpDefaultParamConfig(projectEntity);
        // Each requested universe name becomes its own match configuration. Its configuration name
        // is the same as the universe name.
        for (String univ : project.getParameterUniverseNames()) {
            attachParameterUniverseToProject(project.getServerId(), projectEntity.getId(), univ);
        }

        return projectEntity;
    }

    /**
     * The name joins the running Match Studio version with a fixed prefix and suffix, so each
     * project gets at most one default configuration per version. If a configuration with that
     * name already exists for the project, the method returns without creating anything.
     */
    private void setUpDefaultParamConfig(final ProjectEntity project) {
        String paramConfigName = "Match-Studio-" + infoService.getMatchStudioVersion() + " Default";
        boolean alreadyExists = matchConfigurationRepository.existsByMatchConfigurationNameAndProjectId(
                paramConfigName, project.getId());
        if (alreadyExists) {
            return;
        }

        MatchConfigurationEntity newMatchConfiguration = MatchConfigurationEntity.builder()
                .matchConfigurationName(paramConfigName)
                .projectId(project.getId())
                .serverId(project.getServerId())
                .parameterUniverseName("default")
                .isUpload(false)
                .createdOnDate(ZonedDateTime.now())
                .lastEditedDate(ZonedDateTime.now())
                .build();
        matchConfigurationRepository.save(newMatchConfiguration);
    }

    /**
     * Builds a configuration with uploading and advanced options off, extended values on and an
     * evaluation count of zero. It then maps it to an entity, saves it, and maps the saved entity
     * back.
     */
    private void attachParameterUniverseToProject(final Long serverId, Long projectId, final String paramUniverseName) {
        MatchConfiguration matchConfiguration = MatchConfiguration.builder()
                .matchConfigurationName(paramUniverseName)
                .parameterUniverseName(paramUniverseName)
                .projectId(projectId)
                .serverId(serverId)
                .isUpload(false)
                .advancedEnabled(false)
                .extendedValuesEnabled(true)
                .createdOnDate(ZonedDateTime.now())
                .lastEditedDate(ZonedDateTime.now())
                .evaluations(0L)
                .build();

        modelMapper.map(matchConfigurationRepository.save(
                modelMapper.map(matchConfiguration, MatchConfigurationEntity.class)), MatchConfiguration.class);
    }

    /**
     * Null title and description keep their stored values. Null permissions leave every role
     * untouched. Any change to a listed permission updates the last-edited date.
     */
    @Transactional
    public ProjectEntity updateProject(ProjectRB project) {
        // For name uniqueness: Check if another project already has this name
        if (projectRepository.existsByTitleAndIdNot(project.getTitle(), project.getId())) {
            // The uniqueness check runs first, against the title as sent, and excludes the project
            // being updated, so keeping the same title is allowed.
            throw new IllegalArgumentException("A project with this name already exists.");
        }

        // Fetch the existing project
        ProjectEntity projectEntity = projectRepository.findById(project.getId()).orElseThrow(
                () -> new IllegalArgumentException("Project with ID " + project.getId() + " not found"));

        // Update basic project properties if provided
        if (project.getTitle() != null) {
            projectEntity.setTitle(project.getTitle());
        }
        if (project.getDescription() != null) {
            projectEntity.setDescription(project.getDescription());
        }

        // Update user permissions if provided
        if (project.getPermissions() != null) {
            // Create a Map of existing roles by user ID for quick lookup
            Map<Long, ProjectRoleEntity> existingRoles = projectEntity.getProjectRoles().stream()
                    .collect(Collectors.toMap(role -> role.getUser().getId(), role -> role));

            for (UserPermission permission : project.getPermissions()) {
                Long userId = permission.getUserId();
                ProjectRole role = permission.getRole();

                // Set the role to UNAUTHORIZED if the incoming role is null
                if (role == null) {
                    // A null role means "remove access". An existing role is downgraded to
                    // UNAUTHORIZED rather than deleted, and the listing methods above then skip
                    // it.
                    role = ProjectRole.UNAUTHORIZED;
                }

                // Update the role if it already exists
                if (existingRoles.containsKey(userId)) {
                    // An existing role is changed on the entity that is already attached, so the
                    // change is saved together with the project.
                    existingRoles.get(userId).setRole(role);
                }
                // Add a new role if it doesn't exist, skipping UNAUTHORIZED roles
                else if (role != ProjectRole.UNAUTHORIZED) {
                    // A user with no existing role and a null or UNAUTHORIZED role is skipped
                    // entirely. Only a real role creates a new record, and an unknown user ID
                    // throws IllegalArgumentException.
                    MatchStudioUserEntity userEntity = matchStudioUserRepository.findById(userId).orElseThrow(
                            () -> new IllegalArgumentException("User with ID " + userId + " not found"));
                    ProjectRoleEntity projectRole = new ProjectRoleEntity();
                    projectRole.setRole(role);
                    projectEntity.addProjectRole(projectRole);
                    // Unlike createProject, the user is linked by setting it on the role rather
                    // than through the user's add method.
                    projectRole.setUser(userEntity);
                }
            }
        }

        // Update the last edited date
        projectEntity.setLastEditedDate(ZonedDateTime.now());
        return projectRepository.save(projectEntity);
    }

    /**
     * Everything below runs in one transaction. The project row is deleted last, after user links,
     * indices, batch searches, evaluations, ingest jobs, match configurations and compare
     * templates.
     */
    @Transactional
    public void deleteProject(Long projectId, boolean deleteESIndices) throws IOException, IdentityException {
        ProjectEntity project = projectRepository.findById(projectId)
                .orElseThrow(() -> new IllegalArgumentException("Project with ID " + projectId + " not found"));

        // Remove all associated user links through projectRoles
        for (ProjectRoleEntity projectRole : project.getProjectRoles()) {
            // Each user's link to this project's role is removed and the user is saved before the
            // project itself is deleted.
            MatchStudioUserEntity user = projectRole.getUser();
            user.removeProjectRole(projectRole);
            matchStudioUserRepository.save(user);
        }

        // Delete all indices with their batch searches, and optionally the data client indices
        List<Index> indexes = indexService.getIndicesByProject(projectId);
        for (Index index : indexes) {
            // The data client index is deleted only when deleteESIndices is true. The index's
            // batch searches and its stored record are always deleted.
            if (deleteESIndices) {
                indexService.deleteDataClientIndex(index);
            }
            // An index's batch searches are deleted before the index record itself.
            batchSearchService.deleteAllBatchSearchForIndex(index.getId());
            indexService.deleteIndexById(index.getId());
        }

        // Delete all accuracy evaluations
        List<EvaluateAccuracyRB> evaluateAccuracies = evaluateAccuracyService.getAllEvaluationsByProjectId(projectId);
        // Evaluations are deleted by their file ID, so a null file ID here would throw a
        // NullPointerException.
        evaluateAccuracies.forEach(evaluateAccuracy ->
                evaluateAccuracyService.deleteEvaluateAccuracyByFile(evaluateAccuracy.getFileId().toString()));

        // Delete all ingest job data
        ingestJobService.deleteAllIngestJobItemsForProject(projectId);

        // Delete all match configuration data for this project
        matchConfigurationRepository.deleteAllByProjectId(projectId);

        // Delete all record compare templates for this project
        recordCompareTemplateRepository.deleteAllByProjectId(projectId);

        // Delete the project itself
        projectRepository.deleteById(projectId);
    }

    /**
     * Only the record compare templates of each project are deleted one by one. The projects are
     * then removed in a single deleteAll call. An unknown server ID yields an empty list and
     * deletes nothing.
     */
    @Transactional
    public void deleteProjectsByServerId(Long serverId) {
        List<ProjectEntity> projects = projectRepository.getAllByServerId(serverId);

        // Delete all template-related data for each project related to this server
        projects.forEach(project -> recordCompareTemplateRepository.deleteAllByProjectId(project.getId()));

        // Delete all project info
        projectRepository.deleteAll(projects);
    }
}
