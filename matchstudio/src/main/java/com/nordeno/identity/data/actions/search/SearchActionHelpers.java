/*
 * Static helpers that look up index field mappings and turn a search hit's stored source into
 * display values. hitToResultMap walks the index's field mappings and fetches each field from the
 * source, following dotted headers into nested maps. It converts each value by data type through
 * parseSingleFieldValue, applying the conversion element by element when the stored value is a
 * list.
 */
package com.nordeno.identity.data.actions.search;

import com.nordeno.identity.common.enums.ElasticsearchDataTypesEnum;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IndexRMSMappingField;
import com.nordeno.identity.common.util.AddressUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class SearchActionHelpers {

    /**
     * Each lookup returns the first matching mapping in list order, or null when none matches.
     */
    public static IndexRMSMappingField getMappingByDisplayName(List<IndexRMSMappingField> fieldMappings, String name) {
        return fieldMappings.stream().filter(fm -> fm.getDisplayName().equals(name)).findFirst().orElse(null);
    }

    public static IndexRMSMappingField getMappingByFieldHeader(List<IndexRMSMappingField> fieldMappings, String name) {
        return fieldMappings.stream().filter(fm -> fm.getFieldHeader().equals(name)).findFirst().orElse(null);
    }

    public static IndexRMSMappingField getMappingById(List<IndexRMSMappingField> fieldMappings, Long fieldId) {
        return fieldMappings.stream().filter(fm -> fm.getId().equals(fieldId)).findFirst().orElse(null);
    }

    /**
     * Puts numEscapes backslashes before every double quote; with 2, a"b becomes a\\"b. A null
     * source returns null.
     */
    public static String escapeQuotesInString(String source, Integer numEscapes) {
        if (source == null) {
            return null;
        }
        return source.replace("\"", "\\".repeat(numEscapes) + "\"");
    }

    /**
     * Result keys are field headers. Fields absent from the source are still put, usually with
     * null, and DO_NOT_IMPORT fields are left out.
     */
    public static Map<String, Object> hitToResultMap(Index index, Map<String, Object> sourceMap) {
        Map<String, Object> response = new HashMap<>();
        for (IndexRMSMappingField field : index.getFieldMappings()) {
            if (field.getEsDataFieldType() == ElasticsearchDataTypesEnum.DO_NOT_IMPORT) {
                continue;
            }
            String fieldHeader = field.getFieldHeader();
            final Object unparsedValue;
            // A dotted header such as address.city is read as a path into nested maps rather than
            // as one literal key.
            if (fieldHeader.contains(".")) {
                unparsedValue = getValueByDottedPath(sourceMap, fieldHeader);
            } else {
                unparsedValue = sourceMap.get(fieldHeader);
            }
            if (unparsedValue instanceof List) {
                List<Object> parsedList = ((List<?>) unparsedValue).stream()
                        .map(val -> parseSingleFieldValue(field.getEsDataFieldType(), val))
                        .collect(Collectors.toList());
                response.put(field.getFieldHeader(), parsedList);
            } else {
                Object parsedValue = parseSingleFieldValue(field.getEsDataFieldType(), unparsedValue);
                response.put(field.getFieldHeader(), parsedValue);
            }
        }
        return response;
    }

    /**
     * Example: "address.city" on {address={city=Oslo}} yields "Oslo". The result is null when a
     * step is missing or a value along the way is not a map; a map found at the end is returned as
     * is.
     */
    public static Object getValueByDottedPath(Map<String, Object> map, String dottedPath) {
        String[] parts = dottedPath.split("\\.");
        Object value = map;
        for (String part : parts) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(part);
            if (value == null) {
                return null;
            }
        }
        return value;
    }

    public static Object parseSingleFieldValue(ElasticsearchDataTypesEnum dataType, Object value) {
        return switch (dataType) {
            // RNI names and dates stored as objects are reduced to their "data" entry as a string;
            // plain strings and other values pass through.
            case RNI_NAME, RNI_DATE -> {
                if (value instanceof String) {
                    yield value;
                } else if (value instanceof Map) {
                    yield ((Map<?, ?>) value).get("data").toString();
                } else {
                    yield value;
                }
            }
            case RNI_ADDRESS -> {
                if (value instanceof Map) {
                    // Address objects are rebuilt into an address spec and rendered as a single
                    // string.
                    yield AddressUtils.convertAddressToString(AddressUtils.getAddressSpecBuilder((Map) value).build());
                } else {
                    yield value;
                }
            }
            // Every other type is returned as a string, so numbers and booleans come back as text;
            // null stays null.
            default -> (value != null) ? value.toString() : null;
        };
    }
}
