package com.nordeno.identity.common.model;

import java.util.HashMap;

/**
 * Lookup of each entity type to the correct parameters for that entity type.
 */
public class EntityTypeToParams extends HashMap<String, ParameterGroup> {

  /**
   * HashMap is Serializable; keep this fixed so serialized forms stay compatible.
   */
  private static final long serialVersionUID = 1L;

}
