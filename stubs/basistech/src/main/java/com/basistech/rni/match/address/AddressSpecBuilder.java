// Stand-in for the matching library's address builder and parser (not served by any registry).
package com.basistech.rni.match.address;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds an {@link AddressSpec} part by part, or parses free text with a plain comma rule:
 * "[house number] road, city, [state] [post code], country".
 */
public class AddressSpecBuilder {
    private static final Pattern HOUSE_NUMBER_FIRST = Pattern.compile("^(\\d+[A-Za-z]?)\\s+(.+)$");
    private static final Pattern HOUSE_NUMBER_LAST = Pattern.compile("^(\\D+?)\\s+(\\d+[A-Za-z]?)$");
    private static final Pattern POST_CODE = Pattern.compile("\\b(\\d{4,6}(?:-\\d{3,4})?|[A-Z]\\d[A-Z]\\s?\\d[A-Z]\\d)\\b");
    private static final Pattern PO_BOX = Pattern.compile("(?i)^p\\.?\\s?o\\.?\\s+box\\s+(\\S+)$");

    private final Map<AddressField, String> fields = new EnumMap<>(AddressField.class);

    /** Sets a part, or appends the value after a space when the part is already set. */
    public AddressSpecBuilder putOrAppend(AddressField field, String value) {
        if (field == null || value == null || value.trim().isEmpty()) {
            return this;
        }
        fields.merge(field, value.trim(), (old, added) -> old + " " + added);
        return this;
    }

    public AddressSpec build() {
        return new AddressSpec(fields);
    }

    /** Splits a one-line address into its parts. */
    public static AddressSpecBuilder parse(String address) {
        AddressSpecBuilder builder = new AddressSpecBuilder();
        if (address == null || address.trim().isEmpty()) {
            return builder;
        }
        List<String> parts = new ArrayList<>();
        for (String part : address.split("[,\\n;]")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim().replaceAll("\\s+", " "));
            }
        }
        // A post code may stand in any part after the first; it is taken out of that part.
        for (int i = parts.size() - 1; i >= 1 && !builder.fields.containsKey(AddressField.POST_CODE); i--) {
            Matcher code = POST_CODE.matcher(parts.get(i));
            if (code.find()) {
                builder.putOrAppend(AddressField.POST_CODE, code.group(1));
                String rest = (parts.get(i).substring(0, code.start()) + parts.get(i).substring(code.end())).trim();
                if (rest.isEmpty()) {
                    parts.remove(i);
                } else {
                    parts.set(i, rest);
                }
            }
        }
        if (parts.isEmpty()) {
            return builder;
        }
        String first = parts.removeFirst();
        Matcher box = PO_BOX.matcher(first);
        Matcher numberFirst = HOUSE_NUMBER_FIRST.matcher(first);
        Matcher numberLast = HOUSE_NUMBER_LAST.matcher(first);
        if (box.matches()) {
            builder.putOrAppend(AddressField.PO_BOX, box.group(1));
        } else if (numberFirst.matches()) {
            builder.putOrAppend(AddressField.HOUSE_NUMBER, numberFirst.group(1));
            builder.putOrAppend(AddressField.ROAD, numberFirst.group(2));
        } else if (numberLast.matches()) {
            builder.putOrAppend(AddressField.ROAD, numberLast.group(1));
            builder.putOrAppend(AddressField.HOUSE_NUMBER, numberLast.group(2));
        } else if (parts.isEmpty()) {
            // A single word or phrase without a number reads as a place name.
            builder.putOrAppend(AddressField.CITY, first);
        } else {
            builder.putOrAppend(AddressField.ROAD, first);
        }
        if (parts.size() >= 3) {
            builder.putOrAppend(AddressField.COUNTRY, parts.removeLast());
        }
        if (!parts.isEmpty()) {
            builder.putOrAppend(AddressField.CITY, parts.removeFirst());
        }
        for (String part : parts) {
            builder.putOrAppend(AddressField.STATE, part);
        }
        return builder;
    }
}
