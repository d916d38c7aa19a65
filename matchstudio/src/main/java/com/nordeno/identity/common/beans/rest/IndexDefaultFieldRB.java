/*
 * Carries an index default field across the REST layer and converts it to and from the
 * IndexDefaultField model. Both static methods copy the same five values through each side's
 * builder. They mirror each other, so a field added to one must be added to both.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.model.IndexDefaultField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class IndexDefaultFieldRB {

    Long id;
    String fieldName;
    String displayName;
    /**
     * As primitives, displayOnSearch and defaultValue come out false and 0 when built without them
     * or made with the no-args constructor, unlike the nullable id.
     */
    boolean displayOnSearch;
    long defaultValue;

    public static IndexDefaultFieldRB fromIndexDefaultField(IndexDefaultField indexDefaultField) {

        return IndexDefaultFieldRB.builder()
            .id(indexDefaultField.getId())
            .fieldName(indexDefaultField.getFieldName())
            .displayName(indexDefaultField.getDisplayName())
            .displayOnSearch(indexDefaultField.isDisplayOnSearch())
            .defaultValue(indexDefaultField.getDefaultValue())
            .build();
    }

    public static IndexDefaultField fromIndexDefaultFieldRB(IndexDefaultFieldRB indexDefaultFieldRB) {

        return IndexDefaultField.builder()
            .id(indexDefaultFieldRB.getId())
            .fieldName(indexDefaultFieldRB.getFieldName())
            .displayName(indexDefaultFieldRB.getDisplayName())
            .displayOnSearch(indexDefaultFieldRB.isDisplayOnSearch())
            .defaultValue(indexDefaultFieldRB.getDefaultValue())
            .build();
    }
}
