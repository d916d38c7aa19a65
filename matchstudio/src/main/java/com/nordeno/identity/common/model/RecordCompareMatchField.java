/*
 * Per-field match settings for comparison: a type, a weight, and the score to use when a value is
 * null; null settings are left out of JSON.
 */
package com.nordeno.identity.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecordCompareMatchField {

    String type;
    Float weight;
    Double scoreIfNull;
}
