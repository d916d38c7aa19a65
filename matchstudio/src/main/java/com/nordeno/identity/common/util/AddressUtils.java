package com.nordeno.identity.common.util;

import com.basistech.rni.match.address.AddressField;
import com.basistech.rni.match.address.AddressSpec;
import com.basistech.rni.match.address.AddressSpecBuilder;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Converts between address JSON objects (keyed by address field name) and address text.
 */
public final class AddressUtils {

    private AddressUtils() {
    }

    /**
     * Builds an address from an object keyed by address field name; unknown keys and empty values
     * are skipped, list values are joined with spaces.
     */
    public static AddressSpecBuilder getAddressSpecBuilder(final Map<String, Object> addressFields) {
        AddressSpecBuilder builder = new AddressSpecBuilder();
        addressFields.forEach((name, value) -> {
            AddressField field = AddressField.lookup(name);
            if (field != null && value != null) {
                String text = value instanceof List<?> list
                    ? String.join(" ", list.stream().map(String::valueOf).toList())
                    : value.toString();
                builder.putOrAppend(field, text);
            }
        });
        return builder;
    }

    /**
     * The address as one line: the house number before the road, the other parts after it
     * separated by ", ", in field order.
     */
    public static String convertAddressToString(final AddressSpec addressSpec) {
        StringJoiner line = new StringJoiner(", ");
        StringBuilder street = new StringBuilder();
        for (AddressField field : AddressField.values()) {
            String value = addressSpec.get(field);
            if (value == null || value.isBlank()) {
                continue;
            }
            if (field == AddressField.HOUSE_NUMBER || field == AddressField.ROAD) {
                street.append(street.isEmpty() ? "" : " ").append(value);
            } else {
                if (field.ordinal() > AddressField.ROAD.ordinal() && !street.isEmpty()) {
                    line.add(street);
                    street.setLength(0);
                }
                line.add(value);
            }
        }
        if (!street.isEmpty()) {
            line.add(street);
        }
        return line.toString();
    }
}
