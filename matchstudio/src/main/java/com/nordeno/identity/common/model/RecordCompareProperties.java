/*
 * Optional settings for a record comparison, written to JSON without null members, with a check
 * that explicit parameters and a named parameter universe are not given together.
 */
package com.nordeno.identity.common.model;

import com.basistech.shaded.org.apache.commons.lang3.StringUtils;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecordCompareProperties {

    Float threshold;
    Boolean includeExplainInfo;
    Map<String,Object> parameters;
    String parameterUniverse;

    public void validateParameterConflict(){
        // An empty parameters map still counts as given, while a null or empty universe string
        // counts as absent.
        if (null != parameters && StringUtils.isNotEmpty(parameterUniverse)) {
            throw new IllegalArgumentException("Record compare request can only contain either parameters or parameter universe, not both.");
        }
    }
}
