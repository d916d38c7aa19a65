/*
 * Holds one stop word string, a type string and a list of EntityType models, with Lombok-generated
 * accessors and builder.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.model.EntityType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SingleStopWord {
    String stopWord;

    String stopWordType;

    List<EntityType> entityTypes;
}
