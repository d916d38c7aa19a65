package com.nordeno.identity.common.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named set of record compare fields within a project.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RecordCompareTemplate {
    private Long id;
    private String templateName;
    private Long projectId;
    private List<RecordCompareTemplateField> fields;
}
