/*
 * Lombok bean holding a token string and a language string for each of two sides, prevT1 and
 * prevT2, with a builder, constructors, accessors and equality over all four fields.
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
public class PreviousTokenPage {

    String prevT1Token;
    String prevT1Lang;
    String prevT2Token;
    String prevT2Lang;
}
