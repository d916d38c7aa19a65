package com.nordeno.identity.common.util;

import com.nordeno.identity.common.constants.MatchStudioConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Map helpers. Nested keys are joined with MatchStudioConstants.INDEX_NESTED_FIELD_DELIMITER
 * (">"), the form index field headers take.
 */
public final class MapUtilities {

    private static final String DELIMITER = MatchStudioConstants.INDEX_NESTED_FIELD_DELIMITER;

    private MapUtilities() {
    }

    /**
     * The entries that pass the filter, in the map's order.
     */
    public static <K, V> Map<K, V> filterBy(final Map<K, V> map, final Predicate<Map.Entry<K, V>> filter) {
        return map.entrySet().stream()
            .filter(filter)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * Flattens nested maps of a record into one level: {"a": {"b": 1}} gives {"a>b": 1}. A list of
     * maps gives, per nested key, the list of its values: {"a": [{"b": 1}, {"b": 2}]} gives
     * {"a>b": [1, 2]}. Other values are kept as they are.
     */
    public static Map<String, Object> flattenMap(final Map<String, Object> map, final String prefix) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = prefix == null || prefix.isEmpty() ? entry.getKey() : prefix + DELIMITER + entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                @SuppressWarnings("unchecked")
                Map<String, Object> nestedMap = (Map<String, Object>) nested;
                result.putAll(flattenMap(nestedMap, key));
            } else if (value instanceof List<?> list && !list.isEmpty() && list.stream().allMatch(Map.class::isInstance)) {
                for (Object element : list) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> flatElement = flattenMap((Map<String, Object>) element, key);
                    flatElement.forEach((flatKey, flatValue) -> appendValue(result, flatKey, flatValue));
                }
            } else {
                result.put(key, value);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void appendValue(final Map<String, Object> result, final String key, final Object value) {
        List<Object> values = (List<Object>) result.computeIfAbsent(key, k -> new ArrayList<>());
        if (value instanceof List<?> list) {
            values.addAll(list);
        } else {
            values.add(value);
        }
    }

    /**
     * Flattens a parser's nested field group, {name: Set of leaf names and nested groups}, into
     * one Set of leaf names per group path: {"a": {"x", {"b": {"y"}}}} gives {"a": {"x"},
     * "a>b": {"y"}}.
     */
    public static Map<String, Object> indexFlattenMap(final Map<String, Object> map, final String prefix) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = prefix == null || prefix.isEmpty() ? entry.getKey() : prefix + DELIMITER + entry.getKey();
            Set<String> leaves = new LinkedHashSet<>();
            Object value = entry.getValue();
            if (value instanceof Iterable<?> members) {
                for (Object member : members) {
                    if (member instanceof Map<?, ?> group) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> groupMap = (Map<String, Object>) group;
                        result.putAll(indexFlattenMap(groupMap, key));
                    } else if (member != null) {
                        leaves.add(member.toString());
                    }
                }
            } else if (value instanceof Map<?, ?> group) {
                @SuppressWarnings("unchecked")
                Map<String, Object> groupMap = (Map<String, Object>) group;
                result.putAll(indexFlattenMap(groupMap, key));
            } else if (value != null) {
                leaves.add(value.toString());
            }
            if (!leaves.isEmpty()) {
                result.put(key, leaves);
            }
        }
        return result;
    }
}
