/*
 * Response body wrapping a list of FieldMappingRB mappings; Lombok generates its accessors,
 * builder, equality and both constructors.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class IndexDetailsResponse {
    private List<FieldMappingRB> mappings;

}
