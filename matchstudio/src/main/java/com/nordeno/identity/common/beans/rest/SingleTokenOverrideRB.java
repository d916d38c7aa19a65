/*
 * Pairs two tokens, each with its own language code, plus entity type names and an indicator;
 * toBuilder lets callers copy an instance and change selected fields.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class SingleTokenOverrideRB {

    String token1LangCode;

    String token2LangCode;

    List<String> entityTypes;

    String token1;

    String token2;

    String indicator;
}
