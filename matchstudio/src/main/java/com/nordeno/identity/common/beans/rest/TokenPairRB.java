/*
 * Lombok bean that pairs two tokens with optional force and type strings for JSON.
 */
package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TokenPairRB {

    String token1;

    String token2;

    /**
     * A null force or type is left out of the JSON, but null tokens are still written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    String force;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    String type;

}
