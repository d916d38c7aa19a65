/*
 * Lombok wrapper holding a list of TokenOverrideRB groups, which the no-args constructor starts
 * empty.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TokenOverridesRB {

  List<TokenOverrideRB> tokenOverrides = new ArrayList<>();

}
