// Stand-in for the matching library's address field list (not served by any registry).
package com.basistech.rni.match.address;

import java.util.Locale;

/**
 * The parts an address is split into. Each part's name is its constant in lower case, the key used
 * in address JSON objects.
 */
public enum AddressField {
    HOUSE, HOUSE_NUMBER, ROAD, UNIT, LEVEL, STAIRCASE, ENTRANCE, SUBURB, CITY_DISTRICT, CITY, ISLAND,
    STATE_DISTRICT, STATE, COUNTRY_REGION, COUNTRY, WORLD_REGION, POST_CODE, PO_BOX;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The field whose name (in any case) is given, or null when there is none. */
    public static AddressField lookup(String name) {
        if (name == null) {
            return null;
        }
        for (AddressField field : values()) {
            if (field.getName().equalsIgnoreCase(name.trim())) {
                return field;
            }
        }
        return null;
    }
}
