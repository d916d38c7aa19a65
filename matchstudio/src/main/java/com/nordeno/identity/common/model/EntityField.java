/*
 * Named entity field with an arbitrary value, weight, required flag and attribute type; the short
 * constructors chain to the four-argument one with weight 1.
 */
package com.nordeno.identity.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EntityField {

  String name;
  Object value;
  float weight;
  boolean required;
  AttributeType attributeType;

  public EntityField(String name) {
    this(name, null, 1f, null);
  }

  public EntityField(String name, Object value) {
    this(name, value, 1f, null);
  }

  public EntityField(String name, AttributeType attributeType) {
    this(name, null, 1f, attributeType);
  }

  /**
   * Never sets required, so it stays false; the no-arg constructor instead leaves weight at 0.
   */
  public EntityField(String name, Object value, float weight, AttributeType attributeType) {
    this.name = name;
    this.value = value;
    this.weight = weight;
    this.attributeType = attributeType;
  }

  //return a copy of the entity field set with this value
  public EntityField addValue(Object value) {
    EntityField copy = new EntityField(name);
    copy.setValue(value);
    return copy;
  }
}
