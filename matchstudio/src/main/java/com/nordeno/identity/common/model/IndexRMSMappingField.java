/*
 * Holds the settings that map one header of imported data onto an index field: its data type,
 * entity type, display placement, import and multi-value options, and grouping or
 * address-combining options. Lombok generates the accessors, builder and constructors. Three
 * checks classify the field from its type, entity type or delimiter. Two merge methods copy
 * settings from an incoming field onto this one: one copies only non-null values, and the other
 * copies changed values and checks that a multi-valued field has a delimiter.
 */
package com.nordeno.identity.common.model;

import com.nordeno.identity.common.enums.ElasticsearchDataTypesEnum;
import com.nordeno.identity.common.enums.FieldWidthEnum;
import com.nordeno.identity.common.enums.FileType;
import com.nordeno.identity.common.enums.GroupFieldMappingEnum;
import com.nordeno.identity.common.exceptions.IdentityInvalidRequestException;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A mapping from a field header of imported data to an index field.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IndexRMSMappingField {

    private Long id;
    private String fieldHeader;
    private String displayName;
    private ElasticsearchDataTypesEnum esDataFieldType;
    private EntityType entityType;
    private Float defaultWeight;
    private boolean displayOnResult;
    private boolean displayOnSearch;
    private String searchDisplayType;
    private int searchPosition;
    private int resultPosition;
    private FieldWidthEnum fieldWidthType;
    private boolean enableImport;
    private boolean multiValued;
    private String delimiter;
    private boolean groupedField;
    private boolean combinedField;
    /**
     * Lombok names this boolean's accessors isPrimaryKey() and setPrimaryKey(), which the merge at
     * the end of the class calls.
     */
    private boolean isPrimaryKey;
    private String entityTypeFieldName;
    private Map<EntityType,String> entityTypeMap;
    private Map<GroupFieldMappingEnum, Long> groupFieldMapping;
    private boolean combineAddressToString;
    private List<Long> combinedStringAddressFields;

    /**
     * A multi-valued field with delimiter "" gives false, the same as a field that is not
     * multi-valued.
     */
    public boolean isDelimitedMultiValue() {
        return isMultiValued() && getDelimiter() != null && !getDelimiter().isEmpty();
    }

    /**
     * True only for KEYWORD data with the PERSON entity type.
     */
    public boolean isNameTypeField() {
        return getEsDataFieldType() == ElasticsearchDataTypesEnum.KEYWORD && getEntityType() == EntityType.PERSON;
    }

    /**
     * True only for RNI_NAME data with entity type NONE.
     */
    public boolean isNameGeneralField() {
        return getEsDataFieldType() == ElasticsearchDataTypesEnum.RNI_NAME && getEntityType() == EntityType.NONE;
    }

    /**
     * A null value in newField keeps this field's current value, and primitive fields are never
     * copied here. The group mapping is copied only when newField is combined. The address
     * settings are copied only when newField's flag is true and its list is non-null, so this
     * method can set that flag but never clears it.
     */
    public void updateAttribuesIfNotNull(IndexRMSMappingField newField){

        if(newField.getDefaultWeight() != null){
            setDefaultWeight(newField.getDefaultWeight());
        }

        if(newField.getSearchDisplayType() != null){
            setSearchDisplayType(newField.getSearchDisplayType());
        }

        if(newField.getEntityTypeFieldName() != null){
            setEntityTypeFieldName(newField.getEntityTypeFieldName());
        }

        if(newField.getEntityTypeMap() != null){
            setEntityTypeMap(newField.getEntityTypeMap());
        }

        if(newField.isCombinedField() && newField.getGroupFieldMapping() != null){
            setGroupFieldMapping(newField.getGroupFieldMapping());
        }

        if(newField.isCombineAddressToString() && newField.getCombinedStringAddressFields() != null){
            setCombineAddressToString(newField.isCombineAddressToString());
            setCombinedStringAddressFields(newField.getCombinedStringAddressFields());
        }
    }

    /**
     * Copies whatever differs, including a null entity type or width, while weight, display type,
     * maps and id stay unchanged. Positions are copied only when positive, so a position of 0
     * keeps the current one.
     */
    public void updateAttributesIfNotEqual(IndexRMSMappingField newField, FileType fileType, boolean isConfigurationLocked) {
        if (getEntityType() != newField.getEntityType()) {
            setEntityType(newField.getEntityType());
        }
        if (isDisplayOnResult() != newField.isDisplayOnResult()) {
            setDisplayOnResult(newField.isDisplayOnResult());
        }
        if (isDisplayOnSearch() !=  newField.isDisplayOnSearch()) {
            setDisplayOnSearch(newField.isDisplayOnSearch());
        }
        if (newField.getSearchPosition() >0 && newField.getSearchPosition() != getSearchPosition()) {
            setSearchPosition(newField.getSearchPosition());
        }
        if (newField.getResultPosition() > 0 && newField.getResultPosition() != getResultPosition()) {
            setResultPosition(newField.getResultPosition());
        }
        if (getFieldWidthType() != newField.getFieldWidthType()) {
            setFieldWidthType(newField.getFieldWidthType());
        }
        if (isEnableImport() !=  newField.isEnableImport()) {
            setEnableImport(newField.isEnableImport());
        }
        if (isMultiValued() != newField.isMultiValued()) {
            setMultiValued(newField.isMultiValued());
        }

        // The delimiter is replaced only when newField is multi-valued; otherwise the old one
        // stays. If the exception below is thrown, the fields set above stay changed.
        if (newField.isMultiValued()) {
            // A missing delimiter is accepted when the configuration is locked, the file is JSON
            // or XML, or the field is combined, and the null or empty value is then stored.
            if ((newField.getDelimiter() == null || newField.getDelimiter().isEmpty()) && !isConfigurationLocked &&
                    fileType != FileType.JSON && fileType != FileType.XML && !newField.isCombinedField()) {
                throw new IdentityInvalidRequestException("Delimiter is required if the field is multi valued");
            }
            setDelimiter(newField.getDelimiter());
        }

        if (isGroupedField() !=  newField.isGroupedField()) {
            setGroupedField(newField.isGroupedField());
        }

        // Unlike the null-only merge, this can clear the flag, but it leaves the address field
        // list as it is.
        if (isCombineAddressToString() !=  newField.isCombineAddressToString()) {
            setCombineAddressToString(newField.isCombineAddressToString());
        }

        if (isPrimaryKey() !=  newField.isPrimaryKey()) {
            setPrimaryKey(newField.isPrimaryKey());
        }
    }
}
