/*
 * Holds a recursive score explanation: a value, its description, and child explanations of the
 * same type.
 */
package com.nordeno.identity.data.actions.types;

import lombok.Data;

@Data
public class SearchHitExplanationMS {

    public float value;
    public String description;
    public SearchHitExplanationMS[] details;
}
