/*
 * Plain data holder pairing a stopword and its entity type with its normalized form, with Lombok
 * accessors and builder.
 */
package com.nordeno.identity.common.beans.rest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Java bean representing a normalized stopword.
 */
@Data
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class NormalizedStopwordRB {
    String stopword;
    String entityType;
    String stopwordNormalized;
}
