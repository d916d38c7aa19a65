/*
 * Turns one record, a map from column header to value, into a JSON document string for bulk
 * indexing into Elasticsearch. The public entry walks the index's field mappings in order and
 * picks a writer by each field's data type: name, address, date, or plain value. All writers
 * append to one shared XContentBuilder, so each must leave it balanced, writing a field key with
 * one value or one array, or nothing at all. Combined and address-string fields also read other
 * columns through the full mapping list. IO and entity-type errors are wrapped in
 * IdentityIngestException, whose message carries the record.
 */
package com.nordeno.identity.data.actions.documents;

import com.basistech.rni.es.AddressXContent;
import com.basistech.rni.es.Date;
import com.basistech.rni.es.DateXContent;
import com.basistech.rni.es.Name;
import com.basistech.rni.es.NameXContent;
import com.basistech.rni.match.address.AddressField;
import com.basistech.rni.match.address.AddressSpec;
import com.basistech.rni.match.address.AddressSpecBuilder;
import com.basistech.rni.match.date.DateSpec;
import com.basistech.rni.match.date.DateSpecBuilder;
import com.basistech.util.InvalidNamedEntityTypeNameException;
import com.basistech.util.NEConstants;
import com.nordeno.identity.common.enums.ElasticsearchDataTypesEnum;
import com.nordeno.identity.common.enums.GroupFieldMappingEnum;
import com.nordeno.identity.common.exceptions.IdentityIngestException;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IndexRMSMappingField;
import com.nordeno.identity.data.utilities.ContentBuilderUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.elasticsearch.common.Strings;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Static-only helper with no state; the private constructor blocks instantiation.
 */
public final class ContentBuilderHelperES {

    private ContentBuilderHelperES() {
    }

    /**
     * Writes only the value of a non-combined address field, because the caller has already
     * written the key. A delimited value is split into an array of parsed addresses, a List
     * becomes an array, and anything else is parsed from its toString as one address.
     */
    private static void addSingleFieldToXContentBuilder(XContentBuilder xcb, IndexRMSMappingField field, Map<String, Object> element) throws IOException {
        if (field.isDelimitedMultiValue()) {
            // Pattern.quote makes the delimiter match literally, so "a|b" with delimiter "|"
            // yields two addresses rather than a regex split on every empty match.
            String delimiter = Pattern.quote(field.getDelimiter());
            String[] multiValueObject = element.get(field.getFieldHeader()).toString().split(delimiter);
            xcb.startArray();
            for (String address : multiValueObject) {
                AddressSpec addressSpec = AddressSpecBuilder
                    .parse(address)
                    .build();
                AddressXContent.addAddressToBuilder(xcb, addressSpec);
            }
            xcb.endArray();
        } else if (element.get(field.getFieldHeader()) instanceof List) {
            // The cast is unchecked, so each list element must really be a String or the loop
            // fails with ClassCastException.
            List<String> addresses = (List<String>) element.get(field.getFieldHeader());
            xcb.startArray();
            for (String address : addresses) {
                AddressSpec addressSpec = AddressSpecBuilder
                    .parse(address)
                    .build();
                AddressXContent.addAddressToBuilder(xcb, addressSpec);
            }
            xcb.endArray();
        } else {
            AddressSpec addressSpec = AddressSpecBuilder
                .parse(element.get(field.getFieldHeader()).toString())
                .build();
            AddressXContent.addAddressToBuilder(xcb, addressSpec);
        }
    }

    /**
     * Writes the key first, then exactly one value shape. The combined-field flag is checked
     * before the combine-to-string flag, so a field with both set is treated as combined.
     */
    private static void addRniAddressToXContentBuilder(XContentBuilder xcb, IndexRMSMappingField field, List<IndexRMSMappingField> indexRMSMappingFields, Map<String, Object> element) throws IOException {

        xcb.field(field.getFieldHeader());

        if (field.isCombinedField()) {
            addCombinedFieldToXContentBuilder(xcb, field, element, indexRMSMappingFields);
        } else if (field.isCombineAddressToString()) {
            addCombinedAddressStringFieldToXContentBuilder(xcb, field, element, indexRMSMappingFields);
        } else {
            addSingleFieldToXContentBuilder(xcb, field, element);
        }
    }

    /**
     * Address strings are assembled from related columns by the utility. Multi-valued fields write
     * every string as an array, others only the first.
     */
    private static void addCombinedAddressStringFieldToXContentBuilder(XContentBuilder xcb, IndexRMSMappingField field, Map<String, Object> element, List<IndexRMSMappingField> indexRMSMappingFields) throws IOException {
        List<String> addressContent = ContentBuilderUtil.getCombinedAddressStringList(field, element, indexRMSMappingFields);
        if (field.isMultiValued()) {
            addAddressStringListToXContentBuilder(xcb, addressContent);
        } else {
            addSingleAddressStringToXContentBuilder(xcb, addressContent);
        }
    }

    private static void addSingleAddressStringToXContentBuilder(XContentBuilder xcb, List<String> addressContent) throws IOException {
        // An empty list still writes an empty array, because the caller has already written the
        // key and the builder needs a value after it.
        if (addressContent.isEmpty()) {
            addAddressStringListToXContentBuilder(xcb, addressContent);
            return;
        }
        // Only the first string is used; any further entries are ignored.
        AddressSpec addressSpec = AddressSpecBuilder
            .parse(addressContent.getFirst())
            .build();
        AddressXContent.addAddressToBuilder(xcb, addressSpec);
    }

    /**
     * Each string is parsed into its own address spec. An empty list produces [].
     */
    private static void addAddressStringListToXContentBuilder(XContentBuilder xcb, List<String> addressContent) throws IOException {
        xcb.startArray();
        for (String address : addressContent) {
            AddressSpec addressSpec = AddressSpecBuilder
                .parse(address)
                .build();
            AddressXContent.addAddressToBuilder(xcb, addressSpec);
        }
        xcb.endArray();
    }

    /**
     * Builds one address from the first value of every component list. Each group enum name must
     * match an AddressField constant or valueOf throws, and each list must be non-empty for
     * get(0).
     */
    private static void addSingleValueAddressCombinedFieldToXContentBuilder(XContentBuilder xcb, Map<GroupFieldMappingEnum, List<String>> addressDataMap) throws IOException {
        AddressSpecBuilder addressBuilder = new AddressSpecBuilder();
        addressDataMap.forEach((groupEnum, value) -> addressBuilder.putOrAppend(AddressField.valueOf(groupEnum.name()), value.get(0)));
        AddressXContent.addAddressToBuilder(xcb, addressBuilder.build());
    }

    /**
     * The group data map holds one list of values per address component, gathered from the
     * component columns tied to this field.
     */
    private static void addCombinedFieldToXContentBuilder(XContentBuilder xcb, IndexRMSMappingField field, Map<String, Object> element, List<IndexRMSMappingField> indexRMSMappingFields) throws IOException {
        Map<GroupFieldMappingEnum, List<String>> addressDataMap = ContentBuilderUtil.getGroupDataMap(field, element, indexRMSMappingFields);

        if (field.isMultiValued()) {
            addMultiValuedCombinedAddressFieldToXContentBuilder(xcb, addressDataMap);
        } else {
            addSingleValueAddressCombinedFieldToXContentBuilder(xcb, addressDataMap);
        }
    }

    private static void addMultiValuedCombinedAddressFieldToXContentBuilder(XContentBuilder xcb, Map<GroupFieldMappingEnum, List<String>> addressDataMap) throws IOException {
        // The address count is the longest component list, so shorter components are left out of
        // later addresses. For example, lists of two and one values give two addresses, the second
        // with only the first component.
        int size = addressDataMap.values().stream().mapToInt(value -> value != null ? value.size() : 0).max().orElse(0);
        List<AddressSpec> addresses = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            AddressSpecBuilder addressBuilder = new AddressSpecBuilder();
            // The lambda needs an effectively final copy of the loop index.
            int currentI = i;
            addressDataMap.forEach((key, value) -> {
                if (currentI < value.size()) {
                    addressBuilder.putOrAppend(AddressField.valueOf(key.name()), value.get(currentI));
                }
            });
            addresses.add(addressBuilder.build());
        }
        xcb.startArray();
        for (AddressSpec addressSpec : addresses) {
            AddressXContent.addAddressToBuilder(xcb, addressSpec);
        }
        xcb.endArray();
    }

    /**
     * Writes the key, then either dates assembled from day, month and year columns or dates read
     * from this field's own value.
     */
    private static void addRniDateToXContent(XContentBuilder xcb, IndexRMSMappingField field, List<IndexRMSMappingField> fieldMappings, Map<String, Object> element) throws IOException {
        xcb.field(field.getFieldHeader());

        if (field.isCombinedField()) {
            addCombinedDateFieldToXContent(xcb, field, element, fieldMappings);
        } else {
            addSingleDateFieldToXContent(xcb, field, element);
        }
    }

    private static void addRniNameToXContentBuilder(XContentBuilder xcb, IndexRMSMappingField field, List<IndexRMSMappingField> indexRMSMappingFields, Map<String, Object> element)
            throws IOException, InvalidNamedEntityTypeNameException, IdentityIngestException {
        // The entity type is resolved before any data is read, so entity-type errors surface even
        // when the field ends up being skipped.
        EntityType entityType = ContentBuilderUtil.getEntityType(field.getEntityType(), element, field);

        List<String> data = ContentBuilderUtil.getNameForIndex(field, element, indexRMSMappingFields);
        // An empty list also gives false here. In that case no key is written at all, so the
        // document simply has no such field.
        boolean hasValues = data.stream().anyMatch(value -> !value.isEmpty());
        if (!hasValues) {
            return;
        }

        xcb.field(field.getFieldHeader());
        // A single name is written bare and several as an array. For ["x", ""], hasValues is true
        // and size is 2, so both names, including the empty one, go into an array.
        if (data.size() > 1) {
            xcb.startArray();
        }
        for (String value : data) {
            Name name = new Name.Builder()
                .data(value)
                .entityType(NEConstants.parse(entityType.name()))
                .build();
            NameXContent.addNameToBuilder(xcb, name);
        }
        if (data.size() > 1) {
            xcb.endArray();
        }
    }

    /**
     * Plain Elasticsearch types. Branch order matters: the delimited flag wins over a List value,
     * and both win over combine-to-string. Every value goes through validateNonNameField with the
     * field's data type, which may throw IdentityIngestException.
     */
    private static void addElasticTypeToXContentBuilder(XContentBuilder xcb, IndexRMSMappingField field, List<IndexRMSMappingField> fieldMappings, Map<String, Object> element) throws IOException, IdentityIngestException {
        Object rawValue = element.get(field.getFieldHeader());

        if (field.isDelimitedMultiValue()) {
            writeArrayField(xcb, field, rawValue.toString().split(Pattern.quote(field.getDelimiter())));
        } else if (rawValue instanceof List) {
            @SuppressWarnings("unchecked") List<String> values = (List<String>) rawValue;
            writeArrayField(xcb, field, values.toArray(new String[0]));
        } else if (field.isCombineAddressToString()) {
            List<String> addressContent = ContentBuilderUtil.getCombinedAddressStringList(field, element, fieldMappings);
            // Unlike the address writers, this branch has not written a key yet, so returning here
            // omits the field entirely.
            if (addressContent.isEmpty()) {
                return;
            }
            if (field.isMultiValued()) {
                writeArrayField(xcb, field, addressContent.toArray(new String[0]));
            } else {
                xcb.field(field.getFieldHeader(), ContentBuilderUtil.validateNonNameField(addressContent.getFirst(), field.getEsDataFieldType()));
            }
        } else {
            // A null value becomes the empty string before validation, rather than being skipped.
            xcb.field(field.getFieldHeader(), ContentBuilderUtil.validateNonNameField(rawValue != null ? rawValue.toString() : "", field.getEsDataFieldType()));
        }
    }

    /**
     * Writes the key and then an array of validated values, each checked against the field's data
     * type.
     */
    private static void writeArrayField(XContentBuilder xcb, IndexRMSMappingField field, String[] values) throws IOException, IdentityIngestException {
        xcb.field(field.getFieldHeader());
        xcb.startArray();
        for (String value : values) {
            xcb.value(ContentBuilderUtil.validateNonNameField(value, field.getEsDataFieldType()));
        }
        xcb.endArray();
    }

    private static void addSingleDateFieldToXContent(XContentBuilder xcb, IndexRMSMappingField field, Map<String, Object> element) throws IOException {
        List<String> dates = ContentBuilderUtil.extractDates(field, element);
        // Exactly one date is written bare. Zero or several dates go into an array, so no dates
        // give [].
        if (dates.size() == 1) {
            DateSpec dateSpec = DateSpecBuilder.dateFromString(dates.get(0));
            DateXContent.addDateToBuilder(xcb, dateSpec);
        } else {
            xcb.startArray();
            for (String date : dates) {
                DateSpec dateSpec = DateSpecBuilder.dateFromString(date);
                DateXContent.addDateToBuilder(xcb, dateSpec);
            }
            xcb.endArray();
        }
    }

    private static void addCombinedDateFieldToXContent(XContentBuilder xcb, IndexRMSMappingField field, Map<String, Object> element, List<IndexRMSMappingField> fieldMappings) throws IOException {
        Map<GroupFieldMappingEnum, List<String>> dateMap = ContentBuilderUtil.getGroupDataMap(field, element, fieldMappings);
        // The count is the shortest list, so index i is valid in every list. With DAY ["1","2"],
        // MONTH ["3","4"] and YEAR ["1990"], only one date is built: day 1, month 3, year 1990.
        int size = dateMap.values().stream().mapToInt(value -> value != null ? value.size() : 0).min().orElse(0);
        List<Date> dates = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Integer.parseInt throws NumberFormatException on non-numeric parts. That exception
            // is unchecked and is not among those wrapped by the public method.
            int day = Integer.parseInt(dateMap.get(GroupFieldMappingEnum.DAY).get(i));
            int month = Integer.parseInt(dateMap.get(GroupFieldMappingEnum.MONTH).get(i));
            int year = Integer.parseInt(dateMap.get(GroupFieldMappingEnum.YEAR).get(i));
            dates.add(new Date.Builder().day(day).month(month).year(year).build());
        }
        // Multi-valued fields, or an empty result, write the whole list. Otherwise only the first
        // built date is written.
        if (field.isMultiValued() || dates.isEmpty()) {
            DateXContent.addDateToBuilder(xcb, dates);
        } else {
            DateXContent.addDateToBuilder(xcb, dates.get(0));
        }
    }

    /**
     * Produces the JSON text for one record against the index's mappings. The builder is closed by
     * try-with-resources only after it has been serialized.
     */
    public static String getBuilderForBulkEntitiesForIndex(Map<String, Object> element, Index index) throws IdentityIngestException {
        try (XContentBuilder xcb = XContentFactory.jsonBuilder()) {

            xcb.startObject();

            for (IndexRMSMappingField field : index.getFieldMappings()) {

                Object value = element.get(field.getFieldHeader());

                // Combined and address-string fields are kept even when their own column is empty,
                // because their data comes from other columns.
                if (ContentBuilderUtil.isEmptyValue(value) && !field.isCombinedField() && !field.isCombineAddressToString()) {
                    continue;
                }

                if (field.getEsDataFieldType() == ElasticsearchDataTypesEnum.RNI_NAME) {
                    addRniNameToXContentBuilder(xcb, field, index.getFieldMappings(), element);
                } else if (field.getEsDataFieldType() == ElasticsearchDataTypesEnum.RNI_ADDRESS) {
                    addRniAddressToXContentBuilder(xcb, field, index.getFieldMappings(), element);
                } else if (field.getEsDataFieldType() == ElasticsearchDataTypesEnum.RNI_DATE) {
                    addRniDateToXContent(xcb, field, index.getFieldMappings(), element);
                } else if (field.getEsDataFieldType() != ElasticsearchDataTypesEnum.DO_NOT_IMPORT) {
                    addElasticTypeToXContentBuilder(xcb, field, index.getFieldMappings(), element);
                }
            }

            xcb.endObject();

            // Serialization happens inside the try block, while the builder is still open.
            return Strings.toString(xcb);
        } catch (IOException | InvalidNamedEntityTypeNameException ex) {
            // The whole record is appended to the message via its toString, so the message can be
            // long.
            throw new IdentityIngestException("Failed to add entity: " + element.toString(), ex);
        }
    }
}
