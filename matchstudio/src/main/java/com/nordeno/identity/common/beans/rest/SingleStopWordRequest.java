/*
 * Carries one stop word with its language code, stop word type and the entity types it targets;
 * Lombok generates accessors, equals/hashCode, toString, a builder and both constructors.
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
public class SingleStopWordRequest {

    String langCode;

    String stopWordType;

    List<EntityType> entityTypes;

    String stopWord;
}
