package com.nordeno.identity.common.beans.rest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One field of a search query: the index field header and the value searched for.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IndexSearchFieldRB {
    private String field;
    private String value;
}
