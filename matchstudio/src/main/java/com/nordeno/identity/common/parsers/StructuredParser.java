/*
 * Turns the map elements that a subclass supplies through getElements into flat records, a header
 * list and two descriptions of nested data. getRecords and getHeader read only top-level keys,
 * doubling backslashes in them. getNestedFields and getMultivalueFields share one recursive walk,
 * parseFields, which fills both at once. All four cache fields are filled on first use and reused
 * afterwards, so the elements should not change once read.
 */
package com.nordeno.identity.common.parsers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.function.ThrowingSupplier;

/**
 * Base class for all structured parsers.
 */
public abstract class StructuredParser extends AbstractParser {

    /**
     * Filled by the subclass getElements implementations on first call and returned as is while
     * non-null.
     */
    protected List<Object> elements;
    protected List<String> headers;
    /**
     * Tree built by parseFields: plain leaf names as String and, for each nested key, a one-entry
     * HashMap from that key to a LinkedHashSet of its children, which has the same shape.
     */
    protected List<Object> nestedFields;
    /**
     * Paths of fields holding several values, written parent>field, where nested parents are
     * joined by dots.
     */
    protected List<String> multivalueFields;

    public StructuredParser(ThrowingSupplier<InputStream> inputStreamSupplier) {
        super(inputStreamSupplier);
    }

    public abstract List<Object> getElements() throws IOException;

    @SuppressWarnings("unchecked")
    @Override
    public Stream<Map<String, Object>> getRecords() throws IOException {
        // Each element must be a Map. Missing headers are added to the element itself as "", and
        // the returned copy has every backslash in its keys doubled. A null value that putIfAbsent
        // leaves (a key with a backslash) is copied as it is.
        return getElements().stream()
                .map(e -> (Map<String, Object>) e)
                .map(e -> {
                    // getHeader throws a checked IOException, which the lambda cannot pass on, so
                    // it is rethrown unchecked and surfaces when the stream is consumed.
                    try {
                        // Ensure each record has an empty string for every missing column.
                        getHeader().forEach(h -> e.putIfAbsent(h, ""));
                    } catch (IOException ex) {
                        throw new UncheckedIOException(ex);
                    }
                    Map<String, Object> escaped = new HashMap<>();
                    e.forEach((key, value) -> escaped.put(key.replace("\\", "\\\\"), value));
                    return escaped;
                });
    }

    @Override
    public List<String> getHeader() throws IOException {
        // Built once by merging the keys of every element, each cast to HashMap, into a set.
        // Duplicate keys collapse and the resulting order is not fixed.
        if (headers == null) {
            var fields = new HashSet<String>();
            for (var element : getElements()) {
                @SuppressWarnings("unchecked")
                var elementAsMap = (HashMap<String, Object>) element;
                elementAsMap.keySet().forEach(key -> fields.add(key.replace("\\", "\\\\")));
            }
            headers = new ArrayList<>(fields);
        }
        return headers;
    }

    @Override
    public List<Object> getNestedFields() throws IOException {
        // parseFields fills nestedFields and multivalueFields together, so whichever getter runs
        // first builds both.
        if (nestedFields == null) {
            parseFields();
        }
        return nestedFields;
    }

    @Override
    public List<String> getMultivalueFields() throws IOException {
        if (multivalueFields == null) {
            parseFields();
        }
        return multivalueFields;
    }

    private void parseFields() throws IOException {
        var nestedFieldsCollector = new HashSet<>();
        // Must exist before the walk, because traverseNestedFieldsForEntry appends to it directly.
        // A path found in several elements is appended once per element.
        multivalueFields = new ArrayList<>();
        for (var element : getElements()) {
            @SuppressWarnings("unchecked")
            var elementAsMap = (HashMap<String, Object>) element;
            for (var entry : elementAsMap.entrySet()) {
                traverseNestedFieldsForEntry(nestedFieldsCollector, "", false, entry);
            }
        }
        nestedFields = new ArrayList<>(nestedFieldsCollector);
    }

    /**
     * Returns the first HashMap in the set whose value under key is non-null, or null if there is
     * none. This lets a nested key seen in several elements reuse one holder.
     */
    private static HashMap<String, Object> findHashMapInSet(String key, Set<Object> searchSet) {
        for (Object element : searchSet) {
            if (element instanceof HashMap) {
                @SuppressWarnings("unchecked")
                var elementAsMap = ((HashMap<String, Object>) element);
                @SuppressWarnings("unchecked")
                var value = ((HashMap<String, Object>) element).get(key);
                if (value != null) {
                    return elementAsMap;
                }
            }
        }
        return null;
    }

    private void traverseNestedFields(List<Object> elements, Set<Object> nestedFields, String parentKey, boolean isMultivalue) {
        for (var element : elements) {
            @SuppressWarnings("unchecked")
            var elementAsMap = (HashMap<String, Object>) element;
            for (var entry : elementAsMap.entrySet()) {
                traverseNestedFieldsForEntry(nestedFields, parentKey, isMultivalue, entry);
            }
        }
    }

    /**
     * For a list value, only the first item decides the case, and an empty list counts as a list
     * of maps. Example: {addr=[{city=X, zip=[1, 2]}]} walks addr with multivalue on. The scalar
     * city adds city and addr>city, and the plain list zip adds zip and addr>zip, so nestedFields
     * becomes [{addr=[city, zip]}].
     */
    private void traverseNestedFieldsForEntry(Set<Object> nestedFields,
                                              String parentKey,
                                              boolean isMultivalue,
                                              Map.Entry<String, Object> entry) {
        List<Object> listForTraversal;
        // If the value is a hash map, we need to traverse its contents.  When nestedFields contains objects, it indicates the start of a subfield set.
        // Elements that are not objects indicate the end of the subfield set.
        boolean shouldUseMultivalue = isMultivalue;
        if (entry.getValue() instanceof HashMap) {
            List<Object> entryList = new ArrayList<>();
            //noinspection unchecked
            entryList.add(entry.getValue());
            listForTraversal = entryList;
        } else if (entry.getValue() instanceof List) {
            var entryList = ((List<Object>) entry.getValue());
            if (entryList.isEmpty() || entryList.get(0) instanceof HashMap) {
                //noinspection unchecked
                listForTraversal = (List<Object>) entry.getValue();
                shouldUseMultivalue = true;
            } else {
                // A list of plain values ends the path: record it as a multivalue field, and also as a
                // nested field when inside a subfield set.
                var key = entry.getKey();
                if (!StringUtils.isEmpty(parentKey)) {
                    nestedFields.add(entry.getKey());
                    key = parentKey + ">" + key;
                }
                multivalueFields.add(key);
                return;
            }
        } else {
            // Scalar or null values end the path; at top level, where parentKey is empty, nothing
            // is recorded.
            if (!StringUtils.isEmpty(parentKey)) {
                if (isMultivalue) {
                    multivalueFields.add(parentKey + ">" + entry.getKey());
                }
                nestedFields.add(entry.getKey());
            }
            return;
        }
        // Reuses or creates the holder for this key and walks the children into its set, extending
        // the path with a dot (a.b for map b under a). The holder is then added to the current
        // set.
        HashAndSetForNestedFields result = getHashAndSetForNestedFields(nestedFields, entry);
        var parentKeyForTraversal = StringUtils.isEmpty(parentKey) ? entry.getKey() : (parentKey + "." + entry.getKey());
        traverseNestedFields(listForTraversal, result.getEntrySet(), parentKeyForTraversal, shouldUseMultivalue);
        nestedFields.add(result.getEntryHash());
    }

    /**
     * Finds the existing holder for the key, or makes a new one that maps the key to an empty
     * LinkedHashSet, which keeps children in first-seen order. A new holder is not added to the
     * set here.
     */
    private static HashAndSetForNestedFields getHashAndSetForNestedFields(Set<Object> nestedFields, Map.Entry<String, Object> entry) {
        HashMap<String, Object> entryHash = findHashMapInSet(entry.getKey(), nestedFields);
        Set<Object> entrySet;
        if (entryHash == null) {
            entryHash = new HashMap<>();
            entrySet = new LinkedHashSet<>();
            entryHash.put(entry.getKey(), entrySet);
        } else {
            //noinspection unchecked
            entrySet = (Set<Object>) entryHash.get(entry.getKey());
        }
        return new HashAndSetForNestedFields(entryHash, entrySet);
    }

    private static class HashAndSetForNestedFields {
        private final HashMap<String, Object> entryHash;
        private final Set<Object> entrySet;

        HashAndSetForNestedFields(HashMap<String, Object> entryHash, Set<Object> entrySet) {
            this.entryHash = entryHash;
            this.entrySet = entrySet;
        }

        public HashMap<String, Object> getEntryHash() {
            return entryHash;
        }

        public Set<Object> getEntrySet() {
            return entrySet;
        }
    }

}
