/*
 * Lombok response bean that returns two tokens with their language codes, lists of the entity
 * types created and deleted, and the normalized overrides created.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Model class for updateTokenOverride REST endpoint response.
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UpdateTokenOverrideResponse {

    String token1;
    String lang1;
    String token2;
    String lang2;
    List<String> entityTypesCreated;
    List<String> entityTypesDeleted;
    List<NormalizedTokenOverrideRB> normalizedCreatedOverrides;
}
