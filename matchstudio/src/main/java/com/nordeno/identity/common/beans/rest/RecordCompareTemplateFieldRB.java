/*
 * Carries one record-compare template field over REST. It converts to and from the
 * RecordCompareTemplateField model by copying the same six properties in each direction, so a
 * property added here must be added to both converters.
 */
package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.nordeno.identity.common.enums.RecordCompareDataTypesEnum;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.RecordCompareTemplateField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecordCompareTemplateFieldRB {

    Long id;
    String fieldName;
    RecordCompareDataTypesEnum type;
    Float weight;
    EntityType entityType;
    Double scoreIfNull;

    /**
     * Passing null throws NullPointerException at the first getter call.
     */
    public static RecordCompareTemplateFieldRB fromRecordCompareTemplateField(final RecordCompareTemplateField recordCompareTemplateField) {
        return RecordCompareTemplateFieldRB.builder()
            .id(recordCompareTemplateField.getId())
            .fieldName(recordCompareTemplateField.getFieldName())
            .type(recordCompareTemplateField.getType())
            .weight(recordCompareTemplateField.getWeight())
            .entityType(recordCompareTemplateField.getEntityType())
            .scoreIfNull(recordCompareTemplateField.getScoreIfNull())
            .build();
    }

    /**
     * This mirrors fromRecordCompareTemplateField, so both directions map the identical set of
     * properties.
     */
    public static RecordCompareTemplateField toRecordCompareTemplateField(final RecordCompareTemplateFieldRB recordCompareTemplateFieldRB) {
        return RecordCompareTemplateField.builder()
            .id(recordCompareTemplateFieldRB.getId())
            .fieldName(recordCompareTemplateFieldRB.getFieldName())
            .type(recordCompareTemplateFieldRB.getType())
            .weight(recordCompareTemplateFieldRB.getWeight())
            .entityType(recordCompareTemplateFieldRB.getEntityType())
            .scoreIfNull(recordCompareTemplateFieldRB.getScoreIfNull())
            .build();
    }
}
