/*
 * Builds the Match Studio index definition for the OFAC sanctions list. createOFACIndex asks
 * IndexService for an empty XML-backed index, fills it with one mapping field per source element
 * and saves it. It then adds combined name, AKA and address fields that point at the IDs the save
 * assigned, and saves again. Most factories stamp the shared static position counter onto the
 * search and result positions and then advance it, so the order of calls in createOFACIndex sets
 * the positions. Because the counter is class state, createOFACIndex resets it and is synchronized
 * so two concurrent builds cannot interleave their numbering.
 */
package com.nordeno.identity.backend.utils;

import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;
import com.nordeno.identity.backend.services.IndexService;
import com.nordeno.identity.common.enums.ElasticsearchDataTypesEnum;
import com.nordeno.identity.common.enums.FieldWidthEnum;
import com.nordeno.identity.common.enums.FileType;
import com.nordeno.identity.common.enums.GroupFieldMappingEnum;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityRuntimeException;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IndexRMSMappingField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class OFACIndexCreationUtils {

    /**
     * Passed first to createEmptyIndex together with OFAC_NAME, OFAC_ES_NAME and OFAC_FILE_URL, so
     * every OFAC index built here shares these four values.
     */
    public static final Long OFAC_SERVER = 1L;
    public static final String OFAC_NAME = "OFAC";
    public static final String OFAC_ES_NAME = "match_studio_ofac_list";
    public static final String OFAC_FILE_URL = "https://www.treasury.gov/ofac/downloads/sdn.xml";

    /**
     * Short aliases keep the long argument lists in createOFACIndex readable. DNI is given to the
     * name and address parts, whose saved IDs the combined fields later gather.
     */
    private static final ElasticsearchDataTypesEnum DNI = ElasticsearchDataTypesEnum.DO_NOT_IMPORT;
    private static final ElasticsearchDataTypesEnum TEXT = ElasticsearchDataTypesEnum.TEXT;
    private static final ElasticsearchDataTypesEnum RNI_NAME = ElasticsearchDataTypesEnum.RNI_NAME;
    private static final ElasticsearchDataTypesEnum RNI_DATE = ElasticsearchDataTypesEnum.RNI_DATE;
    private static final ElasticsearchDataTypesEnum RNI_ADDRESS =
            ElasticsearchDataTypesEnum.RNI_ADDRESS;
    private static final EntityType ET_NONE = EntityType.NONE;
    private static final EntityType ET_LOC = EntityType.LOCATION;

    /**
     * Headers containing '>' name a nested path in the XML source, outermost element first. They
     * must match the headers used for the lookups after the first save, or those lookups throw.
     */
    private static final String FH_FIRST_NAME = "firstName";
    private static final String FH_LAST_NAME = "lastName";
    private static final String FH_SDN_TYPE = "sdnType";
    private static final String FH_AKA_FIRST = "akaList>aka>firstName";
    private static final String FH_AKA_LAST = "akaList>aka>lastName";
    private static final String FH_NATIONALITY = "nationalityList>nationality>country";
    private static final String FH_CITIZENSHIP = "citizenshipList>citizenship>country";
    private static final String FH_BIRTH_PLACE = "placeOfBirthList>placeOfBirthItem>placeOfBirth";
    private static final String FH_BIRTH_DATE = "dateOfBirthList>dateOfBirthItem>dateOfBirth";
    private static final String FH_ID_TYPE = "idList>id>idType";
    private static final String FH_ID_NUM = "idList>id>idNumber";
    private static final String FH_ID_COUNTRY = "idList>id>idCountry";
    private static final String FH_ID_ISS_DATE = "idList>id>issueDate";
    private static final String FH_ID_EXP_DATE = "idList>id>expirationDate";
    private static final String FH_TITLE = "title";
    private static final String FH_REMARKS = "remarks";
    private static final String FH_ADDRESS = "addressList>address";
    private static final String FH_ADDRESS_1 = "addressList>address>address1";
    private static final String FH_ADDRESS_2 = "addressList>address>address2";
    private static final String FH_ADDRESS_3 = "addressList>address>address3";
    private static final String FH_CITY = "addressList>address>city";
    private static final String FH_STATE_OR_PROVINCE = "addressList>address>stateOrProvince";
    private static final String FH_COUNTRY = "addressList>address>country";

    // Positions 1 and 2 are taken by the combined "name" and "aka" fields.
    private static int position = 3;

    /**
     * Prevents instantiation; every member is static.
     */
    private OFACIndexCreationUtils() {}

    /**
     * Builds an ordinary field at the current counter value and then advances the counter, so each
     * call takes the next slot. displayOnResult follows enableImport and displayOnSearch follows
     * searchable. Weight 0.1, truncation, no delimiter and non-key, single-valued settings are
     * fixed for every field made here.
     */
    private static IndexRMSMappingField createOFACMappingField(
            String fieldHeader,
            String displayName,
            boolean enableImport,
            ElasticsearchDataTypesEnum fieldType,
            EntityType entityType,
            boolean groupedField,
            boolean searchable) {
        IndexRMSMappingField field =
                IndexRMSMappingField.builder()
                        .fieldHeader(fieldHeader)
                        .displayName(displayName)
                        .searchPosition(position)
                        .resultPosition(position)
                        .esDataFieldType(fieldType)
                        .entityType(entityType)
                        .enableImport(enableImport)
                        .fieldWidthType(FieldWidthEnum.TRUNCATE)
                        .delimiter(null)
                        .defaultWeight(0.1f)
                        .displayOnSearch(searchable)
                        .displayOnResult(enableImport)
                        .isPrimaryKey(false)
                        .multiValued(false)
                        .entityTypeFieldName(null)
                        .groupedField(groupedField)
                        .combinedField(false)
                        .build();
        // The increment comes after build, so the field keeps the earlier value. For example, the
        // first call after the reset gets 3 and leaves position at 4.
        position++;
        return field;
    }

    /**
     * Records a source element in the mapping but never imports, searches or shows it. It still
     * uses a position, so the eighteen disabled fields in createOFACIndex take positions 25 to 42,
     * after the 22 ordinary fields at 3 to 24.
     */
    private static IndexRMSMappingField createDisabledOFACMappingField(String fieldHeader) {
        IndexRMSMappingField field =
                IndexRMSMappingField.builder()
                        .fieldHeader(fieldHeader)
                        .displayName(fieldHeader)
                        .searchPosition(position)
                        .resultPosition(position)
                        .esDataFieldType(ElasticsearchDataTypesEnum.DO_NOT_IMPORT)
                        .entityType(EntityType.NONE)
                        .enableImport(false)
                        .fieldWidthType(FieldWidthEnum.TRUNCATE)
                        .delimiter(null)
                        .defaultWeight(0.1f)
                        .displayOnSearch(false)
                        .displayOnResult(false)
                        .isPrimaryKey(false)
                        .multiValued(false)
                        .entityTypeFieldName(null)
                        .groupedField(false)
                        .combinedField(false)
                        .build();
        position++;
        return field;
    }

    /**
     * The position parameter shadows the static counter, so the combined name and AKA fields get
     * the fixed slots passed in and the counter stays unchanged. firstNameId and lastNameId must
     * be IDs of already saved fields, because they become NAME_FIELD1 and NAME_FIELD2 in the group
     * mapping.
     */
    private static IndexRMSMappingField createCombinedNameOFACMappingField(
            String fieldHeader,
            String displayName,
            int position,
            Long firstNameId,
            Long lastNameId) {

        IndexRMSMappingField field =
                IndexRMSMappingField.builder()
                        .fieldHeader(fieldHeader)
                        .displayName(displayName)
                        .searchPosition(position)
                        .resultPosition(position)
                        .esDataFieldType(ElasticsearchDataTypesEnum.RNI_NAME)
                        .entityType(EntityType.NONE)
                        .entityTypeFieldName("sdnType")
                        .enableImport(true)
                        .fieldWidthType(FieldWidthEnum.TRUNCATE)
                        .delimiter(null)
                        .defaultWeight(0.1f)
                        .displayOnSearch(true)
                        .displayOnResult(true)
                        .isPrimaryKey(false)
                        .multiValued(false)
                        .entityTypeFieldName(null)
                        .groupedField(false)
                        .combinedField(true)
                        .entityTypeFieldName("sdnType")
                        .build();

        // Map.of rejects null values. createOFACIndex only passes IDs that came through
        // orElseThrow, and a null ID there gives an empty Optional and throws first.
        Map<GroupFieldMappingEnum, Long> groupMapping =
                Map.of(GroupFieldMappingEnum.NAME_FIELD1, firstNameId, GroupFieldMappingEnum.NAME_FIELD2, lastNameId);
        field.setGroupFieldMapping(groupMapping);
        // Tells the combined field which values of its entity type field, set to "sdnType", stand
        // for PERSON ("Individual") and ORGANIZATION ("Entity").
        Map<EntityType, String> entityTypeMap =
                Map.of(EntityType.PERSON, "Individual", EntityType.ORGANIZATION, "Entity");

        field.setEntityTypeMap(entityTypeMap);
        return field;
    }

    /**
     * In limited mode the combined address is plain TEXT and hidden from search. Otherwise it is
     * an RNI_ADDRESS field shown on search. In both cases it is multi-valued, shown on results and
     * flagged to combine the listed field IDs into a string.
     */
    private static IndexRMSMappingField createCombinedAddressOFACMappingField(
            List<Long> addressFieldIds, boolean limited) {
        IndexRMSMappingField field =
                IndexRMSMappingField.builder()
                        .fieldHeader("address")
                        .displayName("Address")
                        .searchPosition(position)
                        .resultPosition(position)
                        .esDataFieldType(limited ? TEXT: RNI_ADDRESS)
                        .entityType(EntityType.NONE)
                        .enableImport(true)
                        .fieldWidthType(FieldWidthEnum.TRUNCATE)
                        .delimiter(null)
                        .defaultWeight(0.1f)
                        .displayOnSearch(!limited)
                        .displayOnResult(true)
                        .isPrimaryKey(false)
                        .multiValued(true)
                        .groupedField(false)
                        .combinedField(false)
                        .combineAddressToString(true)
                        .build();
        field.setCombinedStringAddressFields(addressFieldIds);
        // Unlike the name fields, this one takes the next counter slot. In createOFACIndex that
        // slot is 43, after the 40 single fields, and the counter ends at 44.
        position++;
        return field;
    }

    /**
     * Creates the OFAC index for projectId and returns the result of the second save. The order of
     * steps matters. Every single field must be saved once so the store gives it an ID, and only
     * then can the combined name, AKA and address fields be built around those IDs. Service
     * failures surface as IdentityException, and a missing field ID as IdentityRuntimeException.
     */
    public static synchronized Index createOFACIndex(
            IndexService indexService,
            MatchStudioGlobalConfiguration matchStudioGlobalConfiguration,
            Long projectId)
            throws IdentityException {
        // Without this reset, a second build would continue numbering from the previous run's end
        // value of 44 instead of 3.
        position = 3;
        // Read once at the start; it only affects the combined address field at the end.
        boolean limitedMode = matchStudioGlobalConfiguration.isInLimitedMode();
        // The returned index supplies the ID that both updateIndex calls use.
        Index index =
                indexService.createEmptyIndex(
                        OFAC_SERVER,
                        OFAC_NAME,
                        OFAC_ES_NAME,
                        "A list of individuals on the sanctions"
                                + " list administered by the Office of Foreign Assets Control"
                                + " (OFAC)",
                        FileType.XML,
                        null,
                        true,
                        OFAC_FILE_URL,
                        projectId);
        List<IndexRMSMappingField> fields = new ArrayList<>();
        // Name parts are grouped, searchable DNI fields. First and last name feed the combined
        // "name" field, and the aka pair feeds "aka", both by ID.
        fields.add(
                createOFACMappingField(
                        FH_FIRST_NAME, FH_FIRST_NAME, true, DNI, ET_NONE, true, true));
        fields.add(
                createOFACMappingField(FH_LAST_NAME, FH_LAST_NAME, true, DNI, ET_NONE, true, true));
        fields.add(
                createOFACMappingField(
                        FH_AKA_FIRST, FH_AKA_FIRST, true, DNI, ET_NONE, true, true));
        fields.add(
                createOFACMappingField(FH_AKA_LAST, FH_AKA_LAST, true, DNI, ET_NONE, true, true));
        // sdnType is the field the combined name fields name as their entity type field. Its
        // values are then mapped to PERSON or ORGANIZATION through the map built in
        // createCombinedNameOFACMappingField.
        fields.add(
                createOFACMappingField(
                        FH_SDN_TYPE,
                        "Name Type",
                        true,
                        ElasticsearchDataTypesEnum.KEYWORD,
                        EntityType.PERSON,
                        false,
                        true));
        // Country and place values use RNI_NAME with the LOCATION entity type, while the date
        // fields below use RNI_DATE.
        fields.add(
                createOFACMappingField(
                        FH_NATIONALITY, "Nationality", true, RNI_NAME, ET_LOC, false, true));
        fields.add(
                createOFACMappingField(
                        FH_CITIZENSHIP, "Citizenship", true, RNI_NAME, ET_LOC, false, true));
        fields.add(
                createOFACMappingField(
                        FH_BIRTH_PLACE, "Place of Birth", true, RNI_NAME, ET_LOC, false, true));
        fields.add(
                createOFACMappingField(
                        FH_BIRTH_DATE, "Date of Birth", true, RNI_DATE, ET_NONE, false, true));
        // ID type, ID number, title and remarks are imported and shown in results, but searchable
        // is false, so they are hidden from search.
        fields.add(
                createOFACMappingField(
                        FH_ID_TYPE, "ID Type", true, TEXT, ET_NONE, false, false));
        fields.add(
                createOFACMappingField(
                        FH_ID_NUM, "ID Number", true, TEXT, ET_NONE, false, false));
        fields.add(
                createOFACMappingField(
                        FH_ID_COUNTRY, "ID Country", true, RNI_NAME, ET_LOC, false, true));
        fields.add(
                createOFACMappingField(
                        FH_ID_ISS_DATE, "ID Issue Date", true, RNI_DATE, ET_NONE, false, true));
        fields.add(
                createOFACMappingField(
                        FH_ID_EXP_DATE,
                        "ID Expiration Date",
                        true,
                        RNI_DATE,
                        ET_NONE,
                        false,
                        true));
        fields.add(createOFACMappingField(FH_TITLE, "Title", true, TEXT, ET_NONE, false, false));
        fields.add(
                createOFACMappingField(
                        FH_REMARKS, "Remarks", true, TEXT, ET_NONE, false, false));
        // Address parts are grouped DNI fields like the name parts, and their IDs go into the
        // combined address field. Their order here gives them positions 19 to 24.
        fields.add(
                createOFACMappingField(
                        FH_ADDRESS_1, FH_ADDRESS_1, true, DNI, ET_NONE, true, true));
        fields.add(
                createOFACMappingField(
                        FH_ADDRESS_2, FH_ADDRESS_2, true, DNI, ET_NONE, true, true));
        fields.add(
                createOFACMappingField(
                        FH_ADDRESS_3, FH_ADDRESS_3, true, DNI, ET_NONE, true, true));
        fields.add(
                createOFACMappingField(
                        FH_CITY,
                        FH_CITY,
                        true,
                       DNI,
                        ET_NONE,
                        true,
                        true));
        fields.add(
                createOFACMappingField(
                        FH_STATE_OR_PROVINCE,
                        FH_STATE_OR_PROVINCE,
                        true,
                        DNI,
                        ET_NONE,
                        true,
                        true));
        fields.add(
                createOFACMappingField(
                        FH_COUNTRY,
                        FH_COUNTRY,
                        true,
                        DNI,
                        ET_NONE,
                        true,
                        true));
        // The remaining source elements are listed only as disabled fields, each still using one
        // position.
        fields.add(createDisabledOFACMappingField("uid"));
        fields.add(createDisabledOFACMappingField("nationalityList>nationality>uid"));
        fields.add(createDisabledOFACMappingField("nationalityList>nationality>mainEntry"));
        fields.add(createDisabledOFACMappingField("placeOfBirthList>placeOfBirthItem>uid"));
        fields.add(createDisabledOFACMappingField("placeOfBirthList>placeOfBirthItem>mainEntry"));
        fields.add(createDisabledOFACMappingField("dateOfBirthList>dateOfBirthItem>uid"));
        fields.add(createDisabledOFACMappingField("dateOfBirthList>dateOfBirthItem>mainEntry"));
        fields.add(createDisabledOFACMappingField("idList>id>uid"));
        fields.add(createDisabledOFACMappingField("citizenshipList>citizenship>uid"));
        fields.add(createDisabledOFACMappingField("citizenshipList>citizenship>mainEntry"));
        fields.add(createDisabledOFACMappingField("akaList>aka>uid"));
        fields.add(createDisabledOFACMappingField("akaList>aka>type"));
        fields.add(createDisabledOFACMappingField("akaList>aka>category"));
        fields.add(createDisabledOFACMappingField("programList>program"));
        fields.add(createDisabledOFACMappingField("vesselInfo>callSign"));
        fields.add(createDisabledOFACMappingField("vesselInfo>vesselType"));
        fields.add(createDisabledOFACMappingField("vesselInfo>vesselOwner"));
        fields.add(createDisabledOFACMappingField("vesselInfo>grossRegisteredTonnage"));
        index.setFieldMappings(fields);
        // The first save returns the stored mappings with their generated IDs, which the lookups
        // below depend on.
        index = indexService.updateIndex(index.getId(), index);

        // Field IDs exist only after the first save; the combined fields refer to them.
        fields = index.getFieldMappings();
        // Each lookup takes the first mapping with a matching header. A missing field, or one
        // whose ID is null, leaves the Optional empty and throws IdentityRuntimeException.
        Long firstNameID =
                fields.stream()
                        .filter(field -> FH_FIRST_NAME.equals(field.getFieldHeader()))
                        .findFirst()
                        .map(IndexRMSMappingField::getId)
                        .orElseThrow(() -> new IdentityRuntimeException("Failed to find firstName field ID"));

        Long lastNameID =
                fields.stream()
                        .filter(field -> FH_LAST_NAME.equals(field.getFieldHeader()))
                        .findFirst()
                        .map(IndexRMSMappingField::getId)
                        .orElseThrow(() -> new IdentityRuntimeException("Failed to find lastName field ID"));

        Long akaFirstNameID =
                fields.stream()
                        .filter(field -> FH_AKA_FIRST.equals(field.getFieldHeader()))
                        .findFirst()
                        .map(IndexRMSMappingField::getId)
                        .orElseThrow(() -> new IdentityRuntimeException("Failed to find \"akaList>aka>firstName\" field ID"));

        Long akaLastNameID =
                fields.stream()
                        .filter(field -> FH_AKA_LAST.equals(field.getFieldHeader()))
                        .findFirst()
                        .map(IndexRMSMappingField::getId)
                        .orElseThrow(() -> new IdentityRuntimeException("Failed to find \"akaList>aka>lastName\" field ID"));

        // These two are appended before the address lookups. Their headers "name" and "aka" match
        // no address header, so those lookups are unaffected.
        fields.add(createCombinedNameOFACMappingField("name", "Name", 1, firstNameID, lastNameID));
        fields.add(createCombinedNameOFACMappingField("aka", "AKA", 2, akaFirstNameID, akaLastNameID));

        Long address1ID =
                fields.stream()
                        .filter(field -> FH_ADDRESS_1.equals(field.getFieldHeader()))
                        .findFirst()
                        .map(IndexRMSMappingField::getId)
                        .orElseThrow(() -> new IdentityRuntimeException("Failed to find Address1 field ID"));

        Long address2ID =
                fields.stream()
                        .filter(field -> FH_ADDRESS_2.equals(field.getFieldHeader()))
                        .findFirst()
                        .map(IndexRMSMappingField::getId)
                        .orElseThrow(() -> new IdentityRuntimeException("Failed to find Address2 field ID"));

        Long address3ID =
                fields.stream()
                        .filter(field -> FH_ADDRESS_3.equals(field.getFieldHeader()))
                        .findFirst()
                        .map(IndexRMSMappingField::getId)
                        .orElseThrow(() -> new IdentityRuntimeException("Failed to find Address3 field ID"));

        Long cityID =
                fields.stream()
                        .filter(field -> FH_CITY.equals(field.getFieldHeader()))
                        .findFirst()
                        .map(IndexRMSMappingField::getId)
                        .orElseThrow(() -> new IdentityRuntimeException("Failed to find city field ID"));

        Long stateOrProvinceID =
                fields.stream()
                        .filter(field -> FH_STATE_OR_PROVINCE.equals(field.getFieldHeader()))
                        .findFirst()
                        .map(IndexRMSMappingField::getId)
                        .orElseThrow(() -> new IdentityRuntimeException("Failed to find stateOrProvince field ID"));

        Long countryID =
                fields.stream()
                        .filter(field -> FH_COUNTRY.equals(field.getFieldHeader()))
                        .findFirst()
                        .map(IndexRMSMappingField::getId)
                        .orElseThrow(() -> new IdentityRuntimeException("Failed to find country field ID"));

        // The list order is the order in which the address parts are passed for combining, from
        // address1 through country. limitedMode chooses the data type and whether the field shows
        // on search.
        fields.add(
                createCombinedAddressOFACMappingField(
                        List.of(
                                address1ID,
                                address2ID,
                                address3ID,
                                cityID,
                                stateOrProvinceID,
                                countryID),
                        limitedMode));

        // Sends index again after the three combined fields were appended to the list returned by
        // its getFieldMappings.
        index = indexService.updateIndex(index.getId(), index);
        return index;
    }
}
