/*
 * Lombok holder pairing a provided value with an EntityType and mapping field; it has no
 * no-argument constructor, so it is made by builder or all-arguments constructor.
 */
package com.nordeno.identity.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor
@Builder
@Data
public class SearchedEntityType {

    private String providedValue;
    private EntityType entityType;
    private IndexRMSMappingField entityTypeField;
}
