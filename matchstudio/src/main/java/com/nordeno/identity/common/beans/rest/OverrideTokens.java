/*
 * Lombok bean pairing a languagePairCode string with a list of TokenWithLangCode entries; equality
 * compares the list element by element through List.equals.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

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
public class OverrideTokens {
    String languagePairCode;
    List<TokenWithLangCode> tokens;
}
