/*
 * Request body that holds a list of single token overrides; Lombok generates accessors, builder
 * and constructors.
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
public class CreateTokenOverridesRequest {
    List<SingleTokenOverrideRB> overrides;
}
