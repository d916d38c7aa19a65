/*
 * Lombok bean for one second-side token override: the token with its language code, an indicator
 * string and a list of EntityType values.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.model.EntityType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Token2OverridesRB {

  String token2;
  String token2LangCode;
  String indicator;
  List<EntityType> entityTypes;

}
