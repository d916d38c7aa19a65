/*
 * Lombok data holder pairing two strings, built via builder or either constructor.
 */
package com.nordeno.identity.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StringDataPair {

    private String data1;

    private String data2;

}
