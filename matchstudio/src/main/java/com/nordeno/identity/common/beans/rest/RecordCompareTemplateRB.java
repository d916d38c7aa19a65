/*
 * Carries a record compare template over REST and converts it to and from the model form, mapping
 * each field through RecordCompareTemplateFieldRB. For the permission check it identifies itself
 * by the template's own id as a RECORD_COMPARE_TEMPLATE resource, not by projectId.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.model.RecordCompareTemplate;
import com.nordeno.identity.common.util.ProjectResource;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST view and update body of a saved record compare template.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RecordCompareTemplateRB implements ProjectResource {
    private Long id;
    private String templateName;
    private Long projectId;
    private List<RecordCompareTemplateFieldRB> fields;

    @Override
    public Long getResourceIdentifier() {
        return id;
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.RECORD_COMPARE_TEMPLATE;
    }

    /**
     * Copies id, name and project id. A null fields list stays null rather than becoming empty,
     * and a present one becomes a new unmodifiable list, because Stream.toList returns one.
     */
    public static RecordCompareTemplateRB fromRecordCompareTemplate(RecordCompareTemplate recordCompareTemplate) {
        return RecordCompareTemplateRB.builder()
            .id(recordCompareTemplate.getId())
            .templateName(recordCompareTemplate.getTemplateName())
            .projectId(recordCompareTemplate.getProjectId())
            .fields(recordCompareTemplate.getFields() == null ? null : recordCompareTemplate.getFields().stream()
                .map(RecordCompareTemplateFieldRB::fromRecordCompareTemplateField)
                .toList())
            .build();
    }

    /**
     * The inverse of fromRecordCompareTemplate, with the same null handling. A template sent
     * through both conversions keeps its id, name, project id and the order of its fields.
     */
    public static RecordCompareTemplate toRecordCompareTemplate(RecordCompareTemplateRB recordCompareTemplateRB) {
        return RecordCompareTemplate.builder()
            .id(recordCompareTemplateRB.getId())
            .templateName(recordCompareTemplateRB.getTemplateName())
            .projectId(recordCompareTemplateRB.getProjectId())
            .fields(recordCompareTemplateRB.getFields() == null ? null : recordCompareTemplateRB.getFields().stream()
                .map(RecordCompareTemplateFieldRB::toRecordCompareTemplateField)
                .toList())
            .build();
    }
}
