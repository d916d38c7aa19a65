/*
 * Bundles a compare query: field settings in a map keyed by string, the compare properties and the
 * records. Lombok adds accessors and a builder, and null members are left out of JSON.
 */
package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.nordeno.identity.common.model.RecordCompareProperties;
import com.nordeno.identity.common.model.RecordCompareRequest;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecordCompareQueryRB {
  Map<String, RecordCompareQueryFieldRB> fields;
  RecordCompareProperties properties;
  RecordCompareRequest records;
}
