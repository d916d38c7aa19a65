package com.nordeno.identity.backend.configs;

import com.nordeno.identity.backend.components.MatchStudioUserDetails;
import com.nordeno.identity.common.enums.ProjectRole;
import com.nordeno.identity.common.util.ProjectResource;
import com.nordeno.identity.data.entities.BatchSearchJobEntity;
import com.nordeno.identity.data.entities.EvaluateAccuracyEntity;
import com.nordeno.identity.data.entities.IndexEntity;
import com.nordeno.identity.data.entities.IndexSchedulerEntity;
import com.nordeno.identity.data.entities.IngestJobItemEntity;
import com.nordeno.identity.data.entities.MatchConfigurationEntity;
import com.nordeno.identity.data.entities.MatchStudioUserEntity;
import com.nordeno.identity.data.entities.ProjectRoleEntity;
import com.nordeno.identity.data.entities.RecordCompareTemplateEntity;
import com.nordeno.identity.data.repositories.BatchSearchJobRepository;
import com.nordeno.identity.data.repositories.EvaluateAccuracyRepository;
import com.nordeno.identity.data.repositories.IndexEntityRepository;
import com.nordeno.identity.data.repositories.IndexSchedulerRepository;
import com.nordeno.identity.data.repositories.IngestJobItemRepository;
import com.nordeno.identity.data.repositories.MatchConfigurationRepository;
import com.nordeno.identity.data.repositories.ProjectRepository;
import com.nordeno.identity.data.repositories.RecordCompareTemplateRepository;
import com.nordeno.identity.data.utilities.UserUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Maps a target to the project that owns it, then checks the caller's role in that project. Any
 * target that cannot be mapped is denied.
 */
@Slf4j
@Component
public class ProjectPermissionEvaluator implements PermissionEvaluator {

  private final IndexEntityRepository indexRepository;
  private final IndexSchedulerRepository indexSchedulerRepository;
  private final MatchConfigurationRepository matchConfigurationRepository;
  private final BatchSearchJobRepository batchSearchRepository;
  private final EvaluateAccuracyRepository evaluateAccuracyRepository;
  private final IngestJobItemRepository ingestJobItemRepository;
  private final RecordCompareTemplateRepository recordCompareTemplateRepository;
  private final ProjectRepository projectRepository;

  @Autowired
  public ProjectPermissionEvaluator(IndexEntityRepository indexRepository,
                                    IndexSchedulerRepository indexSchedulerRepository,
                                    MatchConfigurationRepository matchConfigurationRepository,
                                    BatchSearchJobRepository batchSearchRepository,
                                    EvaluateAccuracyRepository evaluateAccuracyRepository,
                                    IngestJobItemRepository ingestJobItemRepository,
                                    RecordCompareTemplateRepository recordCompareTemplateRepository,
                                    ProjectRepository projectRepository) {
    this.indexRepository = indexRepository;
    this.indexSchedulerRepository = indexSchedulerRepository;
    this.matchConfigurationRepository = matchConfigurationRepository;
    this.batchSearchRepository = batchSearchRepository;
    this.evaluateAccuracyRepository = evaluateAccuracyRepository;
    this.ingestJobItemRepository = ingestJobItemRepository;
    this.recordCompareTemplateRepository = recordCompareTemplateRepository;
    this.projectRepository = projectRepository;
  }

  @Override
  public boolean hasPermission(Authentication auth, Object targetDomainObject, Object permission) {
    // Permission must be a String naming a role or a "|"-separated list of roles; anything else is
    // denied.
    if (auth == null || targetDomainObject == null || !(permission instanceof String)) {
      log.info("Invalid permission check. Authentication, targetDomainObject, or permission is null/invalid.");
      return false;
    }

    // Only ProjectResource targets are understood; their type string selects the lookup in
    // resolveProjectId.
    if (targetDomainObject instanceof ProjectResource) {
      ProjectResource targetObject = (ProjectResource) targetDomainObject;
      Long targetId = targetObject.getResourceIdentifier();
      String targetType = targetObject.getResourceType().getType();
      return hasPermission(auth, targetId, targetType, permission);
    }

    log.info("Unrecognized targetDomainObject: {}", targetDomainObject.getClass());
    return false;
  }

  @Override
  public boolean hasPermission(Authentication auth, Serializable targetId, String targetType, Object permission) {
    if (auth == null || targetId == null || targetType == null || !(permission instanceof String)) {
      log.info("Invalid permission check. Authentication, targetType, or permission is null/invalid.");
      return false;
    }

    // Determine the Project ID based on targetType and targetId
    Long projectId = resolveProjectId(targetId, targetType);

    // If projectId is null, deny any access
    if (projectId == null) {
      // Unknown type, unparsable id, missing entity and ambiguous owner all end here as a denial.
      return false;
    }

    // Check roles for the resolved Project ID
    boolean result = hasRoleForProject(auth, projectId, (String) permission);
    if (!result) {
      log.info("User does not have required role {} for project {}", permission, projectId);
    }
    return result;
  }

  // Get the long value from targetId
  private Long getLong(Serializable targetId) {
    // Non-Long ids go through toString, so Integer 7 and "7" both give 7L; "abc" throws
    // NumberFormatException, which resolveProjectId turns into null.
    return targetId instanceof Long ? (Long) targetId : Long.parseLong(targetId.toString());
  }

  /**
   * Resolves the Project ID from the given target ID and target type.
   *
   * @param targetId   the ID of the target object.
   * @param targetType the type of the target object.
   * @return the Project ID or null if it cannot be resolved.
   */
  private Long resolveProjectId(Serializable targetId, String targetType) {
    try {
      // The "new*" types except newIndexScheduler carry the project id itself, so no lookup is
      // made. newIndexScheduler carries an index id and resolves through that index. ingestJob ids
      // are strings and are never parsed. Unlisted types give null.
      return switch (targetType) {
        case "project" -> getLong(targetId);
        case "batchSearch" -> getProjectIdFromBatchSearch(getLong(targetId));
        case "evaluateAccuracy" -> getProjectIdFromEvaluateAccuracy(getLong(targetId));
        case "newEvaluateAccuracy" -> getLong(targetId);
        case "evaluationFileId" -> getProjectIdFromEvaluationFileId(getLong(targetId));
        case "index" -> getProjectIdFromIndex(getLong(targetId));
        case "newIndexByUrl" -> getLong(targetId);
        case "indexScheduler" -> getProjectIdFromIndexScheduler(getLong(targetId));
        case "newIndexScheduler" -> getProjectIdFromNewIndexScheduler(getLong(targetId));
        case "parameterConfiguration" -> getProjectIdFromParameterConfiguration(getLong(targetId));
        case "newParameterConfiguration" -> getLong(targetId);
        case "ingestJob" -> getProjectIdFromIngestJob(targetId.toString());
        case "ingestJobItem" -> getProjectIdFromIngestJobItem(getLong(targetId));
        case "newRecordCompareTemplate" -> getLong(targetId);
        case "recordCompareTemplate" -> getProjectIdFromRecordCompareTemplate(getLong(targetId));
        default -> null;
      };
    } catch (NumberFormatException e) {
      // Centralized handling for invalid ID formatting
      return null;
    }
  }

  /**
   * Retrieves the Project ID associated with a batch search job by resolving it
   * through the index entity linked to the batch search entity.
   *
   * @param resourceId the resource ID related to the batch search job.
   * @return the Project ID if found, or null otherwise.
   */
  private Long getProjectIdFromBatchSearch(Long resourceId) {
    // Step 1: Retrieve the batch search job entity using the provided resource ID.
    BatchSearchJobEntity batchSearchEntity = batchSearchRepository.findById(resourceId).orElse(null);

    // Step 2: If no batch search job is found, return null.
    if (batchSearchEntity == null) {
      return null;
    }

    // Step 3: Retrieve the related index entity using the index ID from the batch search entity.
    IndexEntity indexEntity = indexRepository.findById(batchSearchEntity.getIndexId()).orElse(null);

    // Step 4: If the index entity is not found, return null. Otherwise, return the associated project ID.
    return indexEntity == null ? null : indexEntity.getProjectId();
  }

  /**
   * Retrieves the Project ID associated with an evaluate accuracy job.
   *
   * @param resourceId the resource ID related to the evaluate accuracy job.
   * @return the Project ID if found, or null otherwise.
   */
  private Long getProjectIdFromEvaluateAccuracy(Long resourceId) {
    // Retrieve the EvaluateAccuracy entity from the repository using the provided ID.
    EvaluateAccuracyEntity entity = evaluateAccuracyRepository.findById(resourceId).orElse(null);

    // If the entity is not found, return null. Otherwise, return the associated project ID.
    return entity == null ? null : entity.getProjectId();
  }

  /**
   * One file may back several evaluations; it resolves only when they all share one project.
   */
  private Long getProjectIdFromEvaluationFileId(Long resourceId) {
    List<EvaluateAccuracyEntity> entities = evaluateAccuracyRepository.findAllByFileId(resourceId);
    List<Long> uniqueProjectIds = entities.stream()
        .map(EvaluateAccuracyEntity::getProjectId)
        .distinct()
        .toList();
    // Project ids [3, 3] give 3; [3, 4] or no rows give null.
    return (uniqueProjectIds.size() == 1) ? uniqueProjectIds.getFirst() : null;
  }

  /**
   * Retrieves the Project ID associated with an index.
   *
   * @param resourceId the resource ID related to the index.
   * @return the Project ID if found, or null otherwise.
   */
  private Long getProjectIdFromIndex(Long resourceId) {
    IndexEntity entity = indexRepository.findById(resourceId).orElse(null);
    return entity == null ? null : entity.getProjectId();
  }

  private Long getProjectIdFromIndexScheduler(Long resourceId) {

    IndexSchedulerEntity schedulerEntity = indexSchedulerRepository.findById(resourceId).orElse(null);

    if (schedulerEntity == null) {
      return null;
    }

    // Retrieve the related index entity using the index ID from the scheduler entity.
    IndexEntity indexEntity = indexRepository.findById(schedulerEntity.getIndexId()).orElse(null);

    return indexEntity == null ? null : indexEntity.getProjectId();

  }

  private Long getProjectIdFromNewIndexScheduler(Long resourceId) {
    IndexEntity entity = indexRepository.findById(resourceId).orElse(null);
    return entity == null ? null : entity.getProjectId();
  }

  /**
   * Retrieves the Project ID associated with a parameter configuration.
   *
   * @param resourceId the resource ID related to the parameter configuration.
   * @return the Project ID if found, or null otherwise.
   */
  private Long getProjectIdFromParameterConfiguration(Long resourceId) {
    MatchConfigurationEntity entity = matchConfigurationRepository.findById(resourceId).orElse(null);
    return entity == null ? null : entity.getProjectId();
  }

  /**
   * Retrieves the Project ID shared by all items of an ingest job.
   *
   * @param resourceId the ID of the ingest job.
   * @return the Project ID if exactly one is found, or null otherwise.
   */
  private Long getProjectIdFromIngestJob(String resourceId) {
    List<IngestJobItemEntity> items = ingestJobItemRepository.findAllByJobId(resourceId);
    List<Long> uniqueProjectIds = items.stream()
        .map(IngestJobItemEntity::getProjectId)
        .distinct().toList();
    // Same rule as for evaluation files: no items, or items in more than one project, give null.
    return (uniqueProjectIds.size() == 1) ? uniqueProjectIds.getFirst() : null;
  }

  private Long getProjectIdFromIngestJobItem(Long resourceId) {
    IngestJobItemEntity entity = ingestJobItemRepository.findById(resourceId).orElse(null);
    return entity == null ? null : entity.getProjectId();
  }

  private Long getProjectIdFromRecordCompareTemplate(Long templateId) {
    RecordCompareTemplateEntity entity = recordCompareTemplateRepository.findById(templateId).orElse(null);
    return entity == null ? null : entity.getProjectId();
  }

  /**
   * Checks if the authenticated user has a specific role for a given project.
   *
   * @param auth       the Authentication object representing the user's authentication details.
   * @param projectId  the ID of the project to check against.
   * @param permission the required role (permission) for the project.
   * @return true if the user has the required role for the given project, false otherwise.
   */
  public boolean hasRoleForProject(Authentication auth, Long projectId, String permission) {
    // Only viewer permissions are granted on the sample project.
    Long sampleProjectId = projectRepository.findSampleProject().map(p -> p.getId()).orElse(null);
    // Checked before the admin test, so admins too get only viewer-level permissions on the sample
    // project.
    if (sampleProjectId != null && sampleProjectId.equals(projectId)) {
      // Substring test, so a "|"-separated list that includes the viewer role also passes.
      return permission.contains(ProjectRole.VIEWER.getDisplayName());
    }
    // Step 1: Check if the user is an admin
    if (UserUtil.isAdmin(auth)) {
      return true; // Admins can perform any action.
    }

    // Step 2: Retrieve user details from the authentication object.
    MatchStudioUserDetails userDetails = (MatchStudioUserDetails) auth.getPrincipal();
    // Non-admin principals must be MatchStudioUserDetails, or the cast above throws
    // ClassCastException. projectId must not be null here, since the role filter calls equals on
    // it.
    MatchStudioUserEntity userEntity = userDetails.getMatchStudioUser();

    // Step 3: Retrieve the user's role for the given projectId
    ProjectRole projectRole = userEntity.getProjectRoles().stream()
        .filter(entry -> projectId.equals(entry.getProject().getId())) //NOSONAR
        .findFirst()
        .map(ProjectRoleEntity::getRole)
        .orElse(null);

    // Step 4: Check if the user is restricted from accessing the project.
    if (projectRole == null || projectRole.getDisplayName().equals(ProjectRole.UNAUTHORIZED.getDisplayName())) {
      // No role entry for this project, or the UNAUTHORIZED role, denies. If several entries match
      // the project, only the first found counts.
      return false;
    }

    // Step 5: Check permissions
    if (permission.contains("|")) {
      try {
        // Each part must equal the user's role exactly; "X|Y" passes for role X or role Y, and
        // spaces around the parts are not trimmed.
        List<String> permissionRoles = Arrays.asList(permission.split("\\|"));
        return permissionRoles.contains(projectRole.getDisplayName());
      } catch (IllegalArgumentException | NullPointerException e) {
        // Treat a malformed permission list as denied
        return false;
      }
    }

    // Without a "|", the whole string must match the role's display name exactly.
    return projectRole.getDisplayName().equals(permission);
  }

}
