/*
 * Holds one field's comparison settings and turns them into two model forms. The match field gets
 * the enum's match API value. The template field keeps the enum itself and adds a field name and
 * an optional entity type. Null members are left out of JSON.
 */
package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.nordeno.identity.common.enums.RecordCompareDataTypesEnum;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.RecordCompareMatchField;
import com.nordeno.identity.common.model.RecordCompareTemplateField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecordCompareQueryFieldRB {
  RecordCompareDataTypesEnum type;
  Float weight;
  EntityType entityType;
  Double scoreIfNull;

  /**
   * Both rb and its type must be non-null, because getMatchApiType() is called on getType()
   * without a check; weight is copied as is, even when null.
   */
  public static RecordCompareMatchField toRecordCompareMatchField(RecordCompareQueryFieldRB rb) {
    RecordCompareMatchField recordCompareMatchField = RecordCompareMatchField.builder()
        .type(rb.getType().getMatchApiType())
        .weight(rb.getWeight())
        .build();
    // scoreIfNull is set only when present, so otherwise the match field keeps whatever the
    // builder gave it.
    if (rb.getScoreIfNull() != null) {
      recordCompareMatchField.setScoreIfNull(rb.getScoreIfNull());
    }
    return recordCompareMatchField;
  }

  public static RecordCompareTemplateField toRecordCompareTemplateField(String fieldName, RecordCompareQueryFieldRB recordCompareQueryFieldRB) {
    RecordCompareTemplateField recordCompareTemplateField = RecordCompareTemplateField.builder()
        .fieldName(fieldName)
        .type(recordCompareQueryFieldRB.getType())
        .weight(recordCompareQueryFieldRB.getWeight())
        .build();
    // Optional values are copied only when non-null, so a missing score or entity type leaves the
    // built template field unchanged.
    if (recordCompareQueryFieldRB.getScoreIfNull() != null) {
      recordCompareTemplateField.setScoreIfNull(recordCompareQueryFieldRB.getScoreIfNull());
    }
    if (recordCompareQueryFieldRB.getEntityType() != null) {
      recordCompareTemplateField.setEntityType(recordCompareQueryFieldRB.getEntityType());
    }
    return recordCompareTemplateField;
  }
}
