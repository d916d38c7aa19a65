/*
 * Keeps copies made by addValue typed as EntityFeatureField; all state and defaults come from
 * EntityField's constructors.
 */
package com.nordeno.identity.common.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Identical to EntityField, except the addValue method must return an EntityFeatureField.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class EntityFeatureField extends EntityField {

  public EntityFeatureField() {
  }

  public EntityFeatureField(String name) {
    super(name);
  }

  public EntityFeatureField(String name, Object value) {
    super(name, value, 1f, null);
  }

  @Override
  public EntityField addValue(Object value) {
    EntityFeatureField copy = new EntityFeatureField(name);
    copy.setValue(value);
    return copy;
  }
}
