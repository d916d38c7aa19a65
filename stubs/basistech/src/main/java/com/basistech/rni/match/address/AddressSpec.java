// Stand-in for the matching library's parsed address (not served by any registry).
package com.basistech.rni.match.address;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** An address as a set of named parts. */
public class AddressSpec {
    private final Map<AddressField, String> fields;

    AddressSpec(Map<AddressField, String> fields) {
        this.fields = Collections.unmodifiableMap(new EnumMap<>(fields));
    }

    /** The value of one part, or null when the address lacks it. */
    public String get(AddressField field) {
        return fields.get(field);
    }

    /** All parts present, in field order. */
    public Map<AddressField, String> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
