/*
 * Describes one field of a record comparison template and checks its attributes.
 * validateFieldAttributes applies the limited-mode address restriction on every call, but the
 * type, weight, name and entity-type checks apply only when creating.
 */
package com.nordeno.identity.common.model;

import com.basistech.shaded.org.apache.commons.lang3.StringUtils;
import com.nordeno.identity.common.enums.RecordCompareDataTypesEnum;
import com.nordeno.identity.common.exceptions.IndexCreationException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RecordCompareTemplateField {

    private Long id;
    private String fieldName;
    private RecordCompareDataTypesEnum type;
    private Float weight;
    private EntityType entityType;
    private Double scoreIfNull;

    public void validateFieldAttributes(Boolean isLimitedMode, boolean isCreate) {
        // isLimitedMode is a Boolean that is unboxed here, so passing null throws a
        // NullPointerException.
        if(isLimitedMode && type == RecordCompareDataTypesEnum.RNI_ADDRESS)
            throw new IndexCreationException("Address fields are not available in limited mode.");
        // Trimming makes a whitespace-only name count as missing, while fieldName itself stays
        // unchanged.
        String trimmedName = StringUtils.trimToNull(fieldName);
        if(isCreate) {
            if (type == null)
                throw new IllegalArgumentException("Each field must have a type.");
            // Zero passes, so a weight of 0 is allowed, while -0.5 fails.
            if (weight == null || weight < 0)
                throw new IllegalArgumentException("Each field must have a non-negative weight.");
            if (StringUtils.isEmpty(trimmedName))
                throw new IllegalArgumentException("Each field must have a name.");
            if (type == RecordCompareDataTypesEnum.RNI_NAME && entityType == null)
                throw new IllegalArgumentException("RNI Name fields must have an entity type.");
        }
    }
}
