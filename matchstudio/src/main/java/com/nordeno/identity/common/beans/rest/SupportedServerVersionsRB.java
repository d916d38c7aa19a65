/*
 * Lombok bean holding two version strings, esVersion and osVersion, settable field by field or
 * through its builder.
 */
package com.nordeno.identity.common.beans.rest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SupportedServerVersionsRB {

  String esVersion;
  String osVersion;

}
