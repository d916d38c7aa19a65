/*
 * Handles record compare templates: creating, fetching, updating, listing by project and deleting
 * them. ModelMapper converts between the domain model, the stored entity and the REST bean.
 * validateTemplate checks the template as a whole, and each field checks itself with the
 * limited-mode flag. Creating needs a full template, while updating fetches the stored template
 * and applies only the non-blank values from the request. A non-empty incoming field list replaces
 * the stored fields with a merge keyed by field ID.
 */
package com.nordeno.identity.backend.services;

import com.basistech.shaded.org.apache.commons.lang3.StringUtils;
import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;
import com.nordeno.identity.common.beans.rest.RecordCompareTemplateRB;
import com.nordeno.identity.common.beans.rest.RecordCompareTemplateResponse;
import com.nordeno.identity.common.model.RecordCompareTemplate;
import com.nordeno.identity.common.model.RecordCompareTemplateField;
import com.nordeno.identity.data.entities.RecordCompareTemplateEntity;
import com.nordeno.identity.data.repositories.RecordCompareTemplateRepository;
import com.nordeno.identity.data.services.RepositoryService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class RecordCompareTemplateService {

    private final ModelMapper modelMapper;
    private final RecordCompareTemplateRepository recordCompareTemplateRepository;
    private final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration;
    private final RepositoryService repositoryService;

    @Autowired
    public RecordCompareTemplateService(ModelMapper modelMapper,
                                        RecordCompareTemplateRepository recordCompareTemplateRepository,
                                        MatchStudioGlobalConfiguration matchStudioGlobalConfiguration,
                                        RepositoryService repositoryService) {
        this.modelMapper = modelMapper;
        this.recordCompareTemplateRepository = recordCompareTemplateRepository;
        this.matchStudioGlobalConfiguration = matchStudioGlobalConfiguration;
        this.repositoryService = repositoryService;
    }

    /**
     * The template is validated in create mode, so it needs a name, an existing project and at
     * least one field. It is then saved, and the saved entity, with its generated values, is
     * converted back for the response.
     */
    public RecordCompareTemplateRB createRecordCompareTemplate(RecordCompareTemplate recordCompareTemplate) {
        validateTemplate(recordCompareTemplate, true);
        RecordCompareTemplateEntity response = recordCompareTemplateRepository.save(
                modelMapper.map(recordCompareTemplate, RecordCompareTemplateEntity.class));
        return RecordCompareTemplateRB.fromRecordCompareTemplate(
                modelMapper.map(response, RecordCompareTemplate.class));
    }

    /**
     * Throws IllegalArgumentException instead of returning null when the ID is unknown, so every
     * caller fails fast.
     */
    public RecordCompareTemplate getRecordTemplateById(Long templateId) {
        return recordCompareTemplateRepository.findById(templateId)
                .map(e -> modelMapper.map(e, RecordCompareTemplate.class))
                .orElseThrow(() -> new IllegalArgumentException("Record template with ID " + templateId + " not found."));
    }

    public RecordCompareTemplateRB updateRecordCompareTemplate(RecordCompareTemplate recordCompareTemplate) {
        // The stored template is fetched first, so an unknown ID fails before any validation.
        // Validation then runs in update mode, where name, project and fields are optional.
        RecordCompareTemplate existingTemplate = getRecordTemplateById(recordCompareTemplate.getId());

        validateTemplate(recordCompareTemplate, false);

        // Update the template name if provided
        if (!StringUtils.isBlank(recordCompareTemplate.getTemplateName())) {
            // A blank name keeps the stored one. A non-blank name is stored trimmed, so " Alpha "
            // becomes "Alpha". A project ID in the request is only checked by validation and is
            // not copied onto the stored template.
            existingTemplate.setTemplateName(recordCompareTemplate.getTemplateName().trim());
        }

        // Update the existing fields if provided
        if (recordCompareTemplate.getFields() != null && !recordCompareTemplate.getFields().isEmpty()) {
            // Stored fields are replaced by the merge result. For example, with stored fields 1, 2
            // and 3 and incoming [field 2 with a new weight, a field with no ID], the template
            // ends up with the updated field 2 and the new field, and fields 1 and 3 are not kept.
            existingTemplate.setFields(updateRecordCompareTemplateFields(
                    recordCompareTemplate.getFields(), existingTemplate.getFields()));
        }

        RecordCompareTemplateEntity updatedEntity = recordCompareTemplateRepository.save(
                modelMapper.map(existingTemplate, RecordCompareTemplateEntity.class));
        return RecordCompareTemplateRB.fromRecordCompareTemplate(
                modelMapper.map(updatedEntity, RecordCompareTemplate.class));
    }

    /**
     * Stored fields without an ID are left out of the lookup map, and duplicate stored IDs make
     * Collectors.toMap throw IllegalStateException. Fields keep the order of the incoming list.
     */
    private List<RecordCompareTemplateField> updateRecordCompareTemplateFields(
            List<RecordCompareTemplateField> newFields, List<RecordCompareTemplateField> existingFields) {

        // Map existing fields by ID for quick lookup
        Map<Long, RecordCompareTemplateField> existingById = existingFields.stream()
                .filter(f -> f.getId() != null)
                .collect(Collectors.toMap(RecordCompareTemplateField::getId, f -> f));

        List<RecordCompareTemplateField> mergedFields = new ArrayList<>();
        for (RecordCompareTemplateField newField : newFields) {
            // An incoming field may have no ID, which means it is new, or the ID of a stored
            // field. Any other ID rejects the whole update before anything is saved.
            if (newField.getId() != null && !existingById.containsKey(newField.getId())) {
                // Throw if a provided ID does not exist in the template
                throw new IllegalArgumentException("Field ID " + newField.getId() + " does not exist for this template.");
            }

            // Retrieve the existing field or use the new field if it doesn't exist
            RecordCompareTemplateField fieldToUse = existingById.getOrDefault(newField.getId(), newField);

            // Override attributes only if the field is being updated
            if (existingById.containsKey(newField.getId())) {
                // Only a matched stored field has its attributes overwritten by the incoming
                // values. Attributes the incoming field leaves empty keep their stored values.
                updateFieldAttributes(fieldToUse, newField);
            }

            // Every merged field, new or updated, is validated again with the flag set to true,
            // the value used when creating.
            fieldToUse.validateFieldAttributes(matchStudioGlobalConfiguration.isInLimitedMode(), true);
            mergedFields.add(fieldToUse);
        }
        return mergedFields;
    }

    /**
     * A field name is copied only if it is non-empty, and it is trimmed. The other attributes are
     * copied only when non-null, so a partial field changes just what it sets.
     */
    private void updateFieldAttributes(RecordCompareTemplateField fieldToUse,
                                       RecordCompareTemplateField newField) {
        if (!StringUtils.isEmpty(newField.getFieldName())) {
            fieldToUse.setFieldName(newField.getFieldName().trim());
        }
        if (newField.getType() != null) {
            fieldToUse.setType(newField.getType());
        }
        if (newField.getWeight() != null) {
            fieldToUse.setWeight(newField.getWeight());
        }
        if (newField.getEntityType() != null) {
            fieldToUse.setEntityType(newField.getEntityType());
        }
        if (newField.getScoreIfNull() != null) {
            fieldToUse.setScoreIfNull(newField.getScoreIfNull());
        }
    }

    /**
     * A project with no templates gives a response with an empty list, not an error.
     */
    public RecordCompareTemplateResponse getRecordCompareTemplatesByProjectId(Long projectId) {
        List<RecordCompareTemplateRB> templates =
                recordCompareTemplateRepository.findAllByProjectId(projectId).stream()
                        .map(e -> modelMapper.map(e, RecordCompareTemplate.class))
                        .map(RecordCompareTemplateRB::fromRecordCompareTemplate).toList();
        return RecordCompareTemplateResponse.builder().recordCompareTemplates(templates).build();
    }

    public void deleteRecordCompareTemplate(Long templateId) {
        // The existence check makes an unknown ID throw IllegalArgumentException with the ID in
        // the message, rather than depending on what deleteById does.
        if (!recordCompareTemplateRepository.existsById(templateId)) {
            throw new IllegalArgumentException("Unable to delete, template not found: " + templateId);
        }
        recordCompareTemplateRepository.deleteById(templateId);
    }

    /**
     * A given project ID must name an existing project, on both create and update. Name, project
     * ID and a non-empty field list are required only when isCreate is true.
     */
    private void validateTemplate(RecordCompareTemplate recordCompareTemplate, boolean isCreate) {
        if (isCreate && StringUtils.isBlank(recordCompareTemplate.getTemplateName())) {
            throw new IllegalArgumentException("Record template must have a name.");
        }
        if (isCreate && recordCompareTemplate.getProjectId() == null) {
            throw new IllegalArgumentException("Record template must be associated with a project.");
        }
        if (recordCompareTemplate.getProjectId() != null && !repositoryService.checkProjectExistsById(recordCompareTemplate.getProjectId())) {
            throw new IllegalArgumentException("Project with ID " + recordCompareTemplate.getProjectId() + " does not exist.");
        }
        if (isCreate && (recordCompareTemplate.getFields() == null || recordCompareTemplate.getFields().isEmpty())) {
            throw new IllegalArgumentException("Record template must have at least one field.");
        }

        // Field checks run whenever fields are present, in both modes, and pass isCreate through
        // so each field can apply create-only rules.
        if (recordCompareTemplate.getFields() != null && !recordCompareTemplate.getFields().isEmpty()) {
            recordCompareTemplate.getFields().forEach(field ->
                    field.validateFieldAttributes(matchStudioGlobalConfiguration.isInLimitedMode(), isCreate));
        }
    }
}
