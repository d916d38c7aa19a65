/*
 * Mutable Lombok bean holding token1 and token2, their token1Normalized and token2Normalized
 * values, and an entityType, with equality and hashing over all five fields.
 */
package com.nordeno.identity.common.beans.rest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class NormalizedTokenOverrideRB {

    String token1;
    String token2;
    String token1Normalized;
    String token2Normalized;
    String entityType;
}
