/*
 * Turns one ingest row, a map from column header to value, into the string lists needed for
 * indexing, guided by IndexRMSMappingField metadata. A column value may be a plain string, a list,
 * or a delimited string, and the reading methods turn each of these into a List<String>. The
 * address and multi-valued name builders then zip several component columns by position into
 * joined strings. getEntityType works out a row's entity type from a reference column, and
 * validateNonNameField normalises boolean text. Every method is static and no state is shared.
 */
package com.nordeno.identity.data.utilities;

import com.nordeno.identity.common.enums.ElasticsearchDataTypesEnum;
import com.nordeno.identity.common.enums.GroupFieldMappingEnum;
import com.nordeno.identity.common.exceptions.IdentityIngestException;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.IndexRMSMappingField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

@Slf4j
public final class ContentBuilderUtil {

    private ContentBuilderUtil() {
    }

    /**
     * Null, a whitespace-only string and an empty list count as empty; any other object, such as a
     * number or a non-empty list, does not.
     */
    public static boolean isEmptyValue(Object value) {
        /*This function will check for both empty String values and Lists*/
        if (Objects.isNull(value)) {
            return true;
        }
        if (value instanceof String) {
            return StringUtils.isBlank(value.toString());
        }
        return value instanceof List<?> && ((List<?>) value).isEmpty();
    }

    /**
     * When entityType is not NONE it is returned unchanged. Otherwise the row's value in the
     * entity-type column is compared, by toString, with each type's label in getEntityTypeMap, and
     * the first match wins. A missing or null value throws, and so does a value that matches no
     * label.
     */
    public static EntityType getEntityType(EntityType entityType, Map<String, Object> element, IndexRMSMappingField field) throws IdentityIngestException {
        if (EntityType.NONE == entityType) {
            //if no entity type, get it from the provided entity type reference column
            Object entityTypeFromField = element.get(field.getEntityTypeFieldName());

            if (entityTypeFromField == null) {
                throw new IdentityIngestException(
                        "No entity type provided. Name field header is " + field.getFieldHeader() +
                                ", entity type field header is " + field.getEntityTypeFieldName());
            }
            for (EntityType eType : EntityType.values()) {
                if (entityTypeFromField.toString().equals(field.getEntityTypeMap().get(eType))) {
                    entityType = eType;
                    break;
                }
            }
            // Still NONE here means no label matched, or the only match was NONE's own label.
            // Either way the row cannot be typed.
            if (EntityType.NONE == entityType) {
                throw new IdentityIngestException(
                        "Invalid entity type provided: " + entityTypeFromField +
                                ". Entity type map is " + field.getEntityTypeMap());
            }
        }
        return entityType;
    }

    /**
     * Linear search that returns the first field whose id equals the given id, or null when none
     * does.
     */
    private static IndexRMSMappingField getFieldById(Long id, List<IndexRMSMappingField> fieldData) {
        return fieldData.stream().filter(e -> Objects.equals(id, e.getId())).findFirst().orElse(null);
    }

    /**
     * For each group slot allowed for the field's data type, looks up the slot's mapped field id
     * and reads that field's column from the row. A slot with no mapped field, or whose column is
     * absent from the row, is left out. LinkedHashMap keeps the enum set's order, and that order
     * later fixes the word order of joined names.
     */
    public static Map<GroupFieldMappingEnum, List<String>> getGroupDataMap(IndexRMSMappingField field, Map<String, Object> element, List<IndexRMSMappingField> indexRMSMappingFields) {
        Map<GroupFieldMappingEnum, List<String>> groupMap = new LinkedHashMap<>();
        GroupFieldMappingEnum.getEnumSetForDataType(field.getEsDataFieldType()).forEach(e -> {
            Long groupId = field.getGroupFieldMapping().get(e);
            IndexRMSMappingField groupField = getFieldById(groupId, indexRMSMappingFields);
            if (Objects.nonNull(groupField) && element.containsKey(groupField.getFieldHeader())) {
                if (groupField.isDelimitedMultiValue()) {
                    // Pattern.quote makes the delimiter literal, so "|" splits "Ann|Bo" into [Ann,
                    // Bo] and is not read as regex alternation. String.split drops trailing empty
                    // pieces.
                    String delimiter = Pattern.quote(groupField.getDelimiter());
                    String[] multiValueObject = element.get(groupField.getFieldHeader()).toString().split(delimiter);
                    groupMap.put(e, List.of(multiValueObject));
                } else if (element.get(groupField.getFieldHeader()) instanceof List<?>) {
                    // The list is passed through without checking its element types.
                    groupMap.put(e, (List<String>) element.get(groupField.getFieldHeader()));
                } else {
                    groupMap.put(e, List.of(element.get(groupField.getFieldHeader()).toString()));
                }
            }
        });
        return groupMap;
    }


    /**
     * Builds one address per position. The components are the columns whose ids are in
     * getCombinedStringAddressFields, ordered by their place in indexRMSMappingFields, not by
     * targetIds. For example, street [1 Main, 2 Oak] and city [Paris] give ["1 Main Paris", "2
     * Oak"].
     */
    public static List<String> getCombinedAddressStringList(IndexRMSMappingField field, Map<String, Object> element, List<IndexRMSMappingField> indexRMSMappingFields) {
        List<Long> targetIds = field.getCombinedStringAddressFields();
        // Get field headers in order from indexRMSMappingFields where field.getId() is in targetIds
        List<String> orderedKeys = indexRMSMappingFields.stream()
                .filter(fieldData -> targetIds.contains(fieldData.getId()))
                .map(IndexRMSMappingField::getFieldHeader)
                .toList();

        // Store address components dynamically
        Map<String, List<String>> addressComponents = new HashMap<>();

        // A value that is neither a list nor a string, including null, is skipped, so that
        // component adds nothing.
        for (String key : orderedKeys) {
            Object val = element.get(key);
            if (val instanceof List<?>) {
                List<String> values = (List<String>) val;
                addressComponents.put(key, values);
            } else if (val instanceof String) {
                addressComponents.put(key, Collections.singletonList((String) val));
            }
        }
        // Find max size dynamically
        int size = addressComponents.values().stream().mapToInt(List::size).max().orElse(0);

        // The longest component list sets how many addresses are built. With no usable components
        // the size is 0 and an empty list is returned.
        List<String> addresses = new ArrayList<>();

        // Generate combined addresses
        for (int i = 0; i < size; i++) {
            StringBuilder address = new StringBuilder();
            for (String key : orderedKeys) {
                List<String> values = addressComponents.get(key);
                if (values != null && i < values.size()) {
                    String value = values.get(i);
                    if (value != null && !value.trim().isEmpty()) {
                        address.append(value).append(" "); // Add only if value is not null or blank
                    }
                }
            }
            // A position where every component is blank still adds an empty string, so the result
            // length always equals the size.
            addresses.add(address.toString().trim()); // Trim trailing space and add to list
        }

        return addresses;
    }



    /**
     * Zips group slots by index: the i-th name joins the i-th entry of each slot, in map order,
     * with single spaces. Shorter lists simply drop out. For example, slot lists [Ann, Bo] and
     * [Lee] give ["Ann Lee", "Bo"].
     */
    @NotNull
    private static List<String> getNamesForMultivalueCombinedField(Map<GroupFieldMappingEnum, List<String>> nameDataMap) {
        List<String> nameList = new ArrayList<>();
        int size = nameDataMap.values().stream()
                .mapToInt(value -> value != null ? value.size() : 0)
                .max()
                .orElse(0);
        for (int i = 0; i < size; i++) {
            StringJoiner dataJoiner = new StringJoiner(" ");
            // Copied into an effectively final local so the lambda below can read the loop index.
            int currentI = i;
            nameDataMap.forEach((key, value) -> {
                if (value != null && currentI < value.size()) {
                    dataJoiner.add(value.get(currentI));
                }
            });
            nameList.add(dataJoiner.toString());
        }
        return nameList;
    }

    /**
     * A non-combined field reads its own column. A delimited string is split, a list is returned
     * as is, a plain value is cast to String and wrapped in a one-element list, and null gives an
     * empty list. A combined field merges group slots: multi-valued fields zip by position, and
     * otherwise the first value of each slot is joined into exactly one name.
     */
    public static List<String> getNameForIndex(IndexRMSMappingField field, Map<String, Object> element, List<IndexRMSMappingField> indexRMSMappingFields) {
        if (!field.isCombinedField()) {
            if (field.isDelimitedMultiValue()) {
                String delimiter = Pattern.quote(field.getDelimiter());
                if (element.get(field.getFieldHeader()) == null) {
                    return List.of();
                }
                String[] multiValueObject = element.get(field.getFieldHeader()).toString().split(delimiter);
                return List.of(multiValueObject);
            } else if (element.get(field.getFieldHeader()) instanceof List<?>) {
                return (List<String>) element.get(field.getFieldHeader());
            }
            return element.get(field.getFieldHeader()) == null ? List.of() : List.of((String) element.get(field.getFieldHeader()));
        }
        Map<GroupFieldMappingEnum, List<String>> nameDataMap = getGroupDataMap(field, element, indexRMSMappingFields);
        if (field.isMultiValued()) {
            return getNamesForMultivalueCombinedField(nameDataMap);
        }
        // Single-valued combined path: slots [Ann, X] and [Lee] give ["Ann Lee"]. With no slots
        // present the result is [""], not an empty list.
        List<String> response = new ArrayList<>();
        nameDataMap.forEach((key, value) -> {
            if (Objects.nonNull(value) && !value.isEmpty()) {
                response.add(value.get(0));
            }
        });
        return List.of(String.join(" ", response));
    }

    /**
     * Reads the same three value shapes as getNameForIndex, with no null handling. The delimited
     * path returns a fixed-size list backed by the split array. An absent column on the plain path
     * gives a one-element list holding null.
     */
    public static List<String> extractDates(IndexRMSMappingField field, Map<String, Object> element) {
        if (field.isDelimitedMultiValue()) {
            String delimiter = Pattern.quote(field.getDelimiter());
            return Arrays.asList(element.get(field.getFieldHeader()).toString().split(delimiter));
        } else if (element.get(field.getFieldHeader()) instanceof List<?>) {
            return (List<String>) element.get(field.getFieldHeader());
        } else {
            return Collections.singletonList((String) element.get(field.getFieldHeader()));
        }
    }


    /**
     * Null or empty input is returned as is, and types other than BOOLEAN pass through untouched.
     * For BOOLEAN the value is trimmed and lowercased with Locale.ROOT, so " TRUE " becomes
     * "true", and anything else, such as "yes", throws.
     */
    public static String validateNonNameField(String value, ElasticsearchDataTypesEnum dataFieldType) throws IdentityIngestException {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (dataFieldType == ElasticsearchDataTypesEnum.BOOLEAN) {
            String boolValue = value.trim().toLowerCase(Locale.ROOT);
            if (!"true".equals(boolValue) && !"false".equals(boolValue)) {
                throw new IdentityIngestException("Incorrect boolean values, it can only be true or false");
            }
            return boolValue;
        }
        return value;

    }

}
