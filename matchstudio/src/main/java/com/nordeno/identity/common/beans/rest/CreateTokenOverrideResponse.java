/*
 * Response body that carries a list of normalized token overrides; Lombok generates accessors,
 * builder and constructors.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateTokenOverrideResponse {
    List<NormalizedTokenOverrideRB> normalizedOverrides;
}
