/*
 * Groups a comparison query's match settings keyed by name with its overall properties and its
 * left and right records in one model.
 */
package com.nordeno.identity.common.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RecordMatchQuery {

    private Map<String,RecordCompareMatchField> fields;

    private RecordCompareProperties properties;

    private RecordCompareRequest records;
}
