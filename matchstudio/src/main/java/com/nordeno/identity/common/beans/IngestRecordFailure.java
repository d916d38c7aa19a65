/*
 * Describes one record that failed during ingest: its index, action type, messages, row number and
 * field values, with Lombok equality and toString.
 */
package com.nordeno.identity.common.beans;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@lombok.Builder
public class IngestRecordFailure {
    private String indexName;
    private String actionType;
    private String message;
    private String errorMessage;
    private int rowNumber;
    private Map<String, Object> records;
}
