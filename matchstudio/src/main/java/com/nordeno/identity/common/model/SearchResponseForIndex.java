/*
 * Lombok holder wrapping the list of hits returned for an index, with generated builder,
 * accessors, equality and both constructors.
 */
package com.nordeno.identity.common.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SearchResponseForIndex {

    List<SearchResponseEntities> searchResponseEntities;
}
