/*
 * Holds one stop word with its language, type and a single entity type as a plain string; Lombok
 * supplies accessors, a builder and constructors.
 */
package com.nordeno.identity.common.beans.rest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SingleStopwordRB {

  String lang;

  String stopword_type;

  String entity_type;

  String stopword;
}
