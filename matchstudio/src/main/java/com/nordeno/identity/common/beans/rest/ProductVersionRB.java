/*
 * Plain data holder for three version strings and a server type; Lombok supplies accessors,
 * equality, a builder and both constructors.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.enums.ServerTypeEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProductVersionRB {
  String rmsVersion;
  String rniEsVersion;
  String rniSdkVersion;
  ServerTypeEnum serverType;
}
