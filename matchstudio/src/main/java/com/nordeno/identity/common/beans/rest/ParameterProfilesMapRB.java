/*
 * HashMap subclass that maps string keys to ParameterGroup values and adds no behaviour beyond the
 * inherited map operations.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.model.ParameterGroup;

import java.util.HashMap;

/**
 * Represent Parameter Profile Map
 */
public class ParameterProfilesMapRB extends HashMap<String, ParameterGroup> {

  private static final long serialVersionUID = 1L;

}
