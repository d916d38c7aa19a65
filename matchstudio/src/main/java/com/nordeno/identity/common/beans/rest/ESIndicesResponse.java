/*
 * Lombok data holder wrapping one list of index descriptions, with builder, getters, setters and
 * equality generated.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ESIndicesResponse {

    private List<ESIndexRB> indices;
}
