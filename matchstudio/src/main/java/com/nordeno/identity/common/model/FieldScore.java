/*
 * Carries one named field's weight and score, its current and original values, and an error
 * message, with Lombok-generated accessors and builder.
 */
package com.nordeno.identity.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FieldScore {
    private String fieldName;
    private double weight;
    /**
     * Any double is accepted.
     */
    private double score;
    private String fieldValue;
    private String originalFieldValue;
    private String errorMessage;
}
