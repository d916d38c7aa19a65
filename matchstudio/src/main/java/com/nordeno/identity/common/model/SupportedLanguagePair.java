/*
 * Plain data holder pairing an id with a language pair name and its code, with Lombok accessors
 * and a builder.
 */
package com.nordeno.identity.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SupportedLanguagePair {

  private Long id;
  private String languagePair;
  private String languagePairCode;

}
