/*
 * Describes a document type by name, description, entity schemas and an authoritative flag.
 * Jackson builds it through the two-argument creator, which sets only typeName and entities and
 * leaves description null and authoritative false until a setter assigns them.
 */
package com.nordeno.identity.common.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DocumentType {

  public static final  String UNSTRUCTURED_TYPE = "text";
  public static final String MANUAL_TYPE = "manual";
  String typeName;
  String description;
  List<EntitySchema> entities;
  boolean authoritative;

  /**
   * Constructs a DocumentType with typeName and entity schemas.
   * @param typeName
   * @param entities
   */
  @JsonCreator
  public DocumentType(@JsonProperty("typeName") String typeName,
                      @JsonProperty("entities") List<EntitySchema> entities) {
    this.typeName = typeName;
    this.entities = entities;
  }

  /**
   * Default constructor.
   */
  public DocumentType() {

  }
}
