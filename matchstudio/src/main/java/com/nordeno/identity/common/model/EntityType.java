/*
 * Lists the entity categories, PERSON through VEHICLE, plus NONE.
 */
package com.nordeno.identity.common.model;

public enum EntityType {
  PERSON, ORGANIZATION, LOCATION, VEHICLE, NONE
}
