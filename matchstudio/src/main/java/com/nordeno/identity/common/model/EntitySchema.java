/*
 * Holds one entity schema (type, fields, tags, flags), with Lombok generating accessors, equality,
 * constructors and a builder.
 */
package com.nordeno.identity.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class EntitySchema {
  Long id;
  String transactionDateField;
  EntityType entityType;
  @Builder.Default
  List<EntityField> entityFields = new ArrayList<>();
  @Builder.Default
  Map<String, String> globalTags = new HashMap<>();
  boolean alert;
  boolean authoritative;
}
