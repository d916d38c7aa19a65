/*
 * Lombok data holder for one search hit, carrying its score, result field values by name, the
 * query fields used, the searched entity type and the search explanation; builder, accessors and
 * equality are generated.
 */
package com.nordeno.identity.common.model;

import com.nordeno.identity.common.beans.rest.IndexSearchFieldRB;
import com.nordeno.identity.common.beans.rest.SearchExplanationRB;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Builder
@Data
@NoArgsConstructor
public class SearchResponseEntities {

    /**
     * A primitive float, so a builder that never sets it leaves it at 0.0.
     */
    float score;
    Map<String, Object> resultFields;
    Set<IndexSearchFieldRB> queryFields;
    SearchedEntityType searchedEntityType;
    SearchExplanationRB searchExplanation;
}
