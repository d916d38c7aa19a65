/*
 * Lombok bean wrapping a single normalizedToken string, with a builder, both constructors,
 * accessors and value-based equality generated at compile time.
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
public class NormalizedTokenResponse {

    String normalizedToken;
}
