package com.nordeno.identity.common.beans.rest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One field of an existing search index's mapping: its name and data type.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FieldMappingRB {
    private String name;
    private String type;
}
