/*
 * Holds a data string with its entity type; Lombok supplies accessors, builder and constructors.
 */
package com.nordeno.identity.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Name {
    private String data;
    private String entityType;
}
