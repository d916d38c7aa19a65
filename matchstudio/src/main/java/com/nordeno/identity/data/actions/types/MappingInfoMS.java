/*
 * Holds index mappings, whose properties stay an untyped map keyed by string.
 */
package com.nordeno.identity.data.actions.types;

import java.util.Map;

public class MappingInfoMS {

    public PropertiesMS mappings;

    public static class PropertiesMS {
        public Map<String, Object> properties;
    }
}
