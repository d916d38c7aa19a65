/*
 * Associates one field name with its search weight; the boxed weight may be null.
 */
package com.nordeno.identity.common.beans.rest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchWeightsRB {

    String fieldName;
    Float weight;
}
