/*
 * Turns one ingested row, a map from column header to value, into the JSON document body for an
 * OpenSearch bulk index request. getBuilderForBulkEntitiesForIndex walks the index's field
 * mappings in order and uses each mapping's data type to choose a name, address, date or
 * plain-value writer. Every writer appends one named field to the same shared XContentBuilder. The
 * address and date writers first write the field name and then one value, either a single object
 * or an array, so each of their branches has to emit exactly one value for the JSON to stay well
 * formed. Combined fields take their values from several columns through ContentBuilderUtil, while
 * other fields read the column named by the mapping header.
 */
package com.nordeno.identity.data.actions.documents;

import com.basistech.rni.match.Name;
import com.basistech.rni.match.NameBuilder;
import com.basistech.rni.match.address.AddressField;
import com.basistech.rni.match.address.AddressSpec;
import com.basistech.rni.match.address.AddressSpecBuilder;
import com.basistech.rni.match.date.DateSpec;
import com.basistech.rni.match.date.DateSpecBuilder;
import com.basistech.rni.os.AddressXContent;
import com.basistech.rni.os.NameXContent;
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

import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Holds only static helpers, and the private constructor stops anyone from creating an instance.
 */
public final class ContentBuilderHelperOS {

    private ContentBuilderHelperOS() {
    }

    /**
     * Writes one date as an object whose only key is "data", holding the DateSpec's string form.
     * The caller must already have written a field name or be inside an array.
     */
    private static void addDateToBuilder(XContentBuilder builder, DateSpec date) throws IOException {

        builder.startObject();
        builder.field("data", date.dataToString());

        builder.endObject();

    }

    /**
     * Wraps the dates in a JSON array with one "data" object per entry. An empty list gives an
     * empty array, so a field name that is already written still gets a value.
     */
    public static void addDateToBuilder(XContentBuilder builder, List<DateSpec> dates) throws IOException {

        builder.startArray();

        for (DateSpec data : dates) {
            addDateToBuilder(builder, data);
        }

        builder.endArray();
    }

    /**
     * Reads the column named by the field header and writes it as addresses, parsing each string
     * with AddressSpecBuilder. The delimited-multi-value flag is checked first, then whether the
     * value is a List; any other value becomes one address object.
     */
    private static void addSingleFieldToXContentBuilder(final XContentBuilder xcb, final IndexRMSMappingField field, final Map<String, Object> element) throws IOException {
        if(field.isDelimitedMultiValue()) {
            // Pattern.quote makes the delimiter literal, so a "|" delimiter splits "1 Main St|2
            // High St" into two addresses instead of being read as regex alternation that splits
            // between every character.
            final String delimiter = Pattern.quote(field.getDelimiter());
            final String[] multiValueObject = element.get(field.getFieldHeader()).toString().split(delimiter);
            xcb.startArray();
            for(String address : multiValueObject) {
                AddressSpec addressSpec = AddressSpecBuilder.parse(address).build();
                AddressXContent.addAddressToBuilder(xcb, addressSpec);
            }
            xcb.endArray();
        } else if (element.get(field.getFieldHeader()) instanceof List) {
            // The cast is unchecked, so a list element that is not a String fails with
            // ClassCastException in the loop below.
            final List<String> addresses = (List<String>) element.get(field.getFieldHeader());
            xcb.startArray();
            for(String address : addresses) {
                AddressSpec addressSpec = AddressSpecBuilder.parse(address).build();
                AddressXContent.addAddressToBuilder(xcb, addressSpec);
            }
            xcb.endArray();
        } else {
            // In the scalar case the whole value's toString becomes a single address object, not
            // an array.
            AddressSpec addressSpec = AddressSpecBuilder.parse(element.get(field.getFieldHeader()).toString()).build();
            AddressXContent.addAddressToBuilder(xcb, addressSpec);
        }
    }

    /**
     * Writes the field name, then chooses one of three address sources: a combined field built
     * from grouped columns, several columns joined into address strings, or the field's own
     * column. isCombinedField is tested first, so a mapping flagged both ways is treated as
     * combined.
     */
    private static void addRniAddressToXContentBuilder(final XContentBuilder xcb, final IndexRMSMappingField field,
                                               final List<IndexRMSMappingField> indexRMSMappingFields,
                                               final Map<String, Object> element) throws IOException {
        xcb.field(field.getFieldHeader());
        if (field.isCombinedField()) {
            addCombinedFieldToXContentBuilder(xcb, field, element, indexRMSMappingFields);
        } else if (field.isCombineAddressToString()) {
            addCombinedAddressStringFieldToXContentBuilder(xcb, field, element, indexRMSMappingFields);
        } else {
            addSingleFieldToXContentBuilder(xcb, field, element);
        }
    }

    private static void addCombinedAddressStringFieldToXContentBuilder(final XContentBuilder xcb, final IndexRMSMappingField field, final Map<String, Object> element, final List<IndexRMSMappingField> indexRMSMappingFields) throws IOException {
        List<String> addressContent = ContentBuilderUtil.getCombinedAddressStringList(field, element, indexRMSMappingFields);
        // An empty list still goes to the array writer, so an empty array follows the field name
        // that is already written. Calling getFirst on an empty list would throw
        // NoSuchElementException.
        if (field.isMultiValued() || addressContent.isEmpty()) {
            addAddressStringListToXContentBuilder(xcb, addressContent);
        } else {
            addSingleAddressStringToXContentBuilder(xcb, addressContent);
        }
    }

    private static void addSingleAddressStringToXContentBuilder(final XContentBuilder xcb, final List<String> addressContent) throws IOException {
        // Single-valued fields use only the first combined string, and any further strings are
        // dropped.
        AddressSpec addressSpec = AddressSpecBuilder.parse(addressContent.getFirst()).build();
        AddressXContent.addAddressToBuilder(xcb, addressSpec);
    }

    private static void addAddressStringListToXContentBuilder(final XContentBuilder xcb, final List<String> addressContent) throws IOException {
        xcb.startArray();
        for (String address : addressContent) {
            AddressSpec addressSpec = AddressSpecBuilder.parse(address).build();
            AddressXContent.addAddressToBuilder(xcb, addressSpec);
        }
        xcb.endArray();
    }

    /**
     * Builds one address from the first value of every group. Group keys map to address fields by
     * enum name, so each GroupFieldMappingEnum name used here must also be an AddressField
     * constant, or valueOf throws IllegalArgumentException.
     */
    private static void addSingleValueAddressCombinedFieldToXContentBuilder(final XContentBuilder xcb, final Map<GroupFieldMappingEnum, List<String>> addressDataMap) throws IOException {
        AddressSpecBuilder addressBuilder = new AddressSpecBuilder();
        addressDataMap.forEach((groupEnum, value) -> {
            addressBuilder.putOrAppend(AddressField.valueOf(groupEnum.name()), value.get(0));
        });

        AddressXContent.addAddressToBuilder(xcb, addressBuilder.build());
    }

    private static void addCombinedFieldToXContentBuilder(final XContentBuilder xcb, final IndexRMSMappingField field, final Map<String, Object> element, final List<IndexRMSMappingField> indexRMSMappingFields) throws IOException {
        // The keys are group roles and each value is the list of column values for that role,
        // filled by ContentBuilderUtil from the related mappings.
        Map<GroupFieldMappingEnum, List<String>> addressDataMap = ContentBuilderUtil.getGroupDataMap(field, element, indexRMSMappingFields);
        if (field.isMultiValued()) {
            addMultiValuedCombinedAddressFieldToXContentBuilder(xcb,  addressDataMap);
        } else {
            addSingleValueAddressCombinedFieldToXContentBuilder(xcb, addressDataMap);
        }
    }

    /**
     * Zips the group lists by position into addresses, and the longest list sets how many are
     * built. A shorter list leaves its field out of the later addresses. For example, STREET [a,
     * b] and CITY [x] give two addresses: {STREET a, CITY x} and {STREET b}.
     */
    private static void addMultiValuedCombinedAddressFieldToXContentBuilder(final XContentBuilder xcb, final Map<GroupFieldMappingEnum, List<String>> addressDataMap) throws IOException {
        // A null list counts as length 0 in this step, and an empty map gives size 0, which
        // produces an empty array.
        int size = addressDataMap.values().stream()
                .mapToInt(value -> (value != null) ? value.size() : 0)
                .max()
                .orElse(0);

        List<AddressSpec> addresses = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            AddressSpecBuilder addressBuilder = new AddressSpecBuilder();
            // Copies i into an effectively final local so the lambda can capture the current
            // position.
            int currentI = i;
            addressDataMap.forEach((key, value) -> {
                if (currentI < value.size()) {
                    addressBuilder.putOrAppend(AddressField.valueOf(key.name()), value.get(currentI));
                }
            });

            addresses.add(addressBuilder.build());
        }

        xcb.startArray();
        for(AddressSpec addressSpec: addresses) {
            AddressXContent.addAddressToBuilder(xcb, addressSpec);
        }
        xcb.endArray();
    }

    /**
     * Writes the field name, then writes either dates assembled from separate day, month and year
     * columns or dates read from the field's own column.
     */
    private static void addRniDateToXContent(final XContentBuilder xcb, final IndexRMSMappingField field,
                                             final List<IndexRMSMappingField> fieldMappings,
                                             final Map<String, Object> element) throws IOException {
        xcb.field(field.getFieldHeader());

        if (field.isCombinedField()) {
            addCombinedDateFieldToXContent(xcb, field, element, fieldMappings);
        } else {
            addSingleDateFieldToXContent(xcb, field, element);
        }
    }

    /**
     * Add RNI name to XContent.
     *
     * @param xcb    the xcb object.
     * @param field  the field.
     * @param fieldMappings the indexRMSMappingFields.
     * @param element the contents of the row we are ingesting.
     */
    private static void addRniNameToXContentBuilder(final XContentBuilder xcb, final IndexRMSMappingField field,
                                                    final List<IndexRMSMappingField> fieldMappings,
                                                    final Map<String, Object> element) throws IOException, InvalidNamedEntityTypeNameException, IdentityIngestException {

        // The entity type is resolved for this row from the mapping's configured type. Its enum
        // name is later parsed into an RNI entity type, and an InvalidNamedEntityTypeNameException
        // from that parse is wrapped by getBuilderForBulkEntitiesForIndex.
        EntityType entityType = ContentBuilderUtil.getEntityType(field.getEntityType(), element, field);

        List<String> data = ContentBuilderUtil.getNameForIndex(field, element, fieldMappings);
        // The value check runs before the field name is written, so skipping a field leaves no
        // dangling key in the object.
        final boolean hasValues = data.stream().anyMatch(value -> !value.isEmpty());
        if(!hasValues) {
            // don't add empty fields to the document
            return;
        }

        xcb.field(field.getFieldHeader());
        // One value is written as a bare name object and two or more as an array. The same size
        // test closes the array, so every start is matched by an end.
        if (data.size() > 1) {
            xcb.startArray();
        }

        for (String value : data) {
            // Each value becomes a Name tagged with the single entity type resolved for this row.
            Name name = NameBuilder.data(value)
                    .entityType(NEConstants.parse(entityType.name()))
                    .build();

            NameXContent.addNameToBuilder(xcb, name);
        }

        if (data.size() > 1) {
            xcb.endArray();
        }
    }

    /**
     * Add a plain (non-RNI) field value to the document.
     *
     * @param xcb    the xcb object.
     * @param field  the field.
     * @param fieldMappings the indexRMSMappingFields.
     * @param element the contents of the row we are ingesting.
     */
    private static void addElasticTypeToXContentBuilder(final XContentBuilder xcb, final IndexRMSMappingField field,
                                                        List<IndexRMSMappingField> fieldMappings, final Map<String, Object> element) throws IOException, IdentityIngestException {

        // A delimited mapping is split even if the value is a list, and a List value becomes an
        // array. Combined address strings are considered only when the column value is not a list.
        // Otherwise the single value is written, with a missing value passed on as "".
        final Object rawValue = element.get(field.getFieldHeader());
        if (field.isDelimitedMultiValue()) {
            // Pattern.quote keeps the delimiter literal: "a.b" with delimiter "." splits into
            // ["a", "b"], whereas an unquoted "." would match every character and leave an empty
            // array.
            writeArrayField(xcb, field, rawValue.toString().split(Pattern.quote(field.getDelimiter())));
        } else if (rawValue instanceof List<?> values) {
            // toArray(new String[0]) stores the elements in a String[], so a list holding
            // non-String values fails with ArrayStoreException.
            writeArrayField(xcb, field, values.toArray(new String[0]));
        } else if (field.isCombineAddressToString()) {
            final List<String> addressContent = ContentBuilderUtil.getCombinedAddressStringList(field, element, fieldMappings);
            // When there are no address strings, no key is written at all, unlike the RNI address
            // path, which writes an empty array.
            if(addressContent.isEmpty()) {
                return;
            }
            if (field.isMultiValued()) {
                writeArrayField(xcb, field, addressContent.toArray(new String[0]));
            } else {
                // Single-valued fields keep only the first combined string, checked by
                // validateNonNameField against the mapping's data type.
                xcb.field(field.getFieldHeader(), ContentBuilderUtil.validateNonNameField(addressContent.getFirst(), field.getEsDataFieldType()));
            }
        } else {
            xcb.field(field.getFieldHeader(), ContentBuilderUtil.validateNonNameField(rawValue != null ? rawValue.toString() : "", field.getEsDataFieldType()));
        }
    }

    /**
     * Writes the key and then an array of the values, each checked by validateNonNameField for the
     * field's data type. An empty input array gives an empty JSON array.
     */
    private static void writeArrayField(final XContentBuilder xcb, final IndexRMSMappingField field, final String[] values) throws IOException, IdentityIngestException {
        xcb.field(field.getFieldHeader());

            xcb.startArray();

            for (String value : values) {
                xcb.value(ContentBuilderUtil.validateNonNameField(value, field.getEsDataFieldType()));
            }

            xcb.endArray();
    }

    private static void addSingleDateFieldToXContent(final XContentBuilder xcb, final IndexRMSMappingField field, final Map<String, Object> element) throws IOException {
        final List<String> dates = ContentBuilderUtil.extractDates(field, element);
        // Exactly one date is written as a bare object. Zero dates or several dates become an
        // array, so zero dates still give an empty array after the field name.
        if (dates.size() == 1) {
            DateSpec dateSpec = DateSpecBuilder.dateFromString(dates.get(0));
            addDateToBuilder(xcb, dateSpec);
        } else {
            xcb.startArray();
            for (String date : dates) {
                DateSpec dateSpec = DateSpecBuilder.dateFromString(date);
                addDateToBuilder(xcb, dateSpec);
            }
            xcb.endArray();
        }
    }

    /**
     * Builds dates from the DAY, MONTH and YEAR group lists aligned by position, up to the
     * shortest list. Each entry must be an integer string ("07" parses to 7).
     */
    private static void addCombinedDateFieldToXContent(XContentBuilder xcb, IndexRMSMappingField field, Map<String, Object> element, List<IndexRMSMappingField> fieldMappings) throws IOException {
        Map<GroupFieldMappingEnum, List<String>> dateMap = ContentBuilderUtil.getGroupDataMap(field, element, fieldMappings);

        // Takes the minimum over all group lists. For example, DAY [1, 2], MONTH [3] and YEAR
        // [2000, 2001] give size 1, so only day 1, month 3, year 2000 is built. An empty map gives
        // 0.
        int size = dateMap.values().stream()
                .mapToInt(value -> (value != null) ? value.size() : 0)
                .min()
                .orElse(0);

        List<DateSpec> dates = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // A blank or non-numeric entry makes parseInt throw NumberFormatException.
            int day = Integer.parseInt(dateMap.get(GroupFieldMappingEnum.DAY).get(i));
            int month = Integer.parseInt(dateMap.get(GroupFieldMappingEnum.MONTH).get(i));
            int year = Integer.parseInt(dateMap.get(GroupFieldMappingEnum.YEAR).get(i));

            dates.add(new DateSpecBuilder().day(day).month(month).year(year).build());
        }

        // An empty date list goes to the array writer so the field name still gets a value, an
        // empty array.
        if (field.isMultiValued() || dates.isEmpty()) {
            addDateToBuilder(xcb, dates);
        } else {
            // Single-valued fields keep only the first date.
            addDateToBuilder(xcb, dates.get(0));
        }
    }

    /**
     * Add an entity to the document.
     *
     * @param element The record of data that need to be ingested.
     * @return String the built element being returned to use in CreateBulkDocumentsAction
     */
    public static String getBuilderForBulkEntitiesForIndex(
            final Map<String, Object> element, final Index index
    ) throws IdentityIngestException {
        // try-with-resources closes the builder on every path, and toString is read inside the
        // block before the close.
        try (XContentBuilder xcb = XContentFactory.jsonBuilder()) {
            xcb.startObject();
            // The order of the mappings sets the order of the keys in the document.
            for (IndexRMSMappingField field : index.getFieldMappings()) {
                Object value = element.get(field.getFieldHeader());
                // Empty column values are skipped, except for combined and combined-address-string
                // fields. Their data comes from other columns, so their own header may be empty.
                if (ContentBuilderUtil.isEmptyValue(value) && !field.isCombinedField() && !field.isCombineAddressToString()) {
                    continue;
                }
                // RNI name, address and date types go to their structured writers, DO_NOT_IMPORT
                // mappings are left out, and every other type is written as a plain value.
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

            return xcb.toString();
        } catch (IOException | InvalidNamedEntityTypeNameException ex) {
            // IOException and InvalidNamedEntityTypeNameException are wrapped together with the
            // row's contents, while an IdentityIngestException thrown by a writer passes through
            // unchanged.
            throw new IdentityIngestException("Failed to add entity: " + element.toString(), ex);
        }
    }
}
