/*
 * Request body for a new record compare template, holding a project id, a name and a list of field
 * bodies. ProjectResource reports the project id. The static converter builds the model
 * RecordCompareTemplate and converts each field body on the way.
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
 * REST body for creating new record compare templates.
 */

@Data
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class NewRecordCompareTemplateRB implements ProjectResource {
    Long projectId;
    String templateName;
    List<RecordCompareTemplateFieldRB> fields;

    @Override
    public Long getResourceIdentifier() {
        return projectId;
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.NEW_RECORD_COMPARE_TEMPLATE;
    }

    /**
     * Each field body is converted with
     * RecordCompareTemplateFieldRB::toRecordCompareTemplateField, keeping list order. An empty
     * list yields an empty, unmodifiable list from Stream.toList, while a null list throws
     * NullPointerException.
     */
    public static RecordCompareTemplate toRecordCompareTemplate(NewRecordCompareTemplateRB newRecordCompareTemplateRB) {
        return RecordCompareTemplate.builder()
                .templateName(newRecordCompareTemplateRB.getTemplateName())
                .projectId(newRecordCompareTemplateRB.getProjectId())
                .fields(newRecordCompareTemplateRB.getFields().stream()
                        .map(RecordCompareTemplateFieldRB::toRecordCompareTemplateField)
                        .toList())
                .build();
    }
}
