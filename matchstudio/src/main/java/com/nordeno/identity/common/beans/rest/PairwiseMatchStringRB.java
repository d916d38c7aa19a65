/*
 * Lombok request bean carrying one StringDataPair and an optional parameter map, with a builder,
 * both constructors, accessors, equality and toString.
 */
package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.nordeno.identity.common.model.StringDataPair;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@Builder
@Getter
@Setter
public class PairwiseMatchStringRB {
    private StringDataPair dataPair;
    /**
     * Jackson leaves this key out of the serialized JSON when the map is null, but still writes an
     * empty map as {}.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, Object> parameters;
}
