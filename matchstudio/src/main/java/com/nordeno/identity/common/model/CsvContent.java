/*
 * Lombok-generated holder pairing a file name with the whole CSV text kept as one string.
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
public class CsvContent {

  private String fileName;

  private String fileContent;

}
