/*
 * Holds the REST form of an index mapping field's settings and converts it to and from the
 * IndexRMSMappingField model. Lombok generates the accessors, the builder and both constructors.
 * The two static methods each copy the same twenty-one properties, one method per direction.
 */
package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nordeno.identity.common.enums.ElasticsearchDataTypesEnum;
import com.nordeno.identity.common.enums.FieldWidthEnum;
import com.nordeno.identity.common.enums.GroupFieldMappingEnum;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.IndexRMSMappingField;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The no-argument constructor and the Lombok setters let Jackson build instances from JSON. The
 * fields have no access modifier, so other code reaches them through the generated getters.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class IndexRMSMappingFieldRB {

    /**
     * Boxed, so it can be null. The primitive fields below instead default to 0 or false when JSON
     * omits them.
     */
    Long id;
    String fieldHeader;
    String displayName;
    ElasticsearchDataTypesEnum esDataFieldType;
    EntityType entityType;
    /**
     * Boxed Float, so a missing weight stays null rather than becoming 0.
     */
    Float defaultWeight;
    boolean displayOnResult;
    boolean displayOnSearch;
    String searchDisplayType;
    /**
     * Both positions are plain ints, so an omitted position reads as 0.
     */
    int searchPosition;
    int resultPosition;
    FieldWidthEnum fieldWidthType;
    boolean enableImport;
    boolean multiValued;
    String delimiter;
    boolean groupedField;
    boolean combinedField;
    /**
     * For a boolean field named isPrimaryKey, Lombok generates isPrimaryKey() and setPrimaryKey(),
     * which Jackson would call "primaryKey". The JsonProperty annotation fixes that output name.
     * The JsonAlias annotation also accepts "isPrimaryKey" on input. The builder method keeps the
     * field name, which is why both converters call .isPrimaryKey(...).
     */
    @JsonProperty("primaryKey")
    @JsonAlias("isPrimaryKey")
    boolean isPrimaryKey;
    String entityTypeFieldName;
    /**
     * Keyed by the EntityType enum. Left null when not supplied.
     */
    Map<EntityType, String> entityTypeMap;
    /**
     * Keyed by GroupFieldMappingEnum with Long values. Left null when not supplied.
     */
    Map<GroupFieldMappingEnum, Long> groupFieldMapping;

    /**
     * Converts IndexRMSMappingField Model object Bean Request object
     *
     * @param indexRMSMappingField IndexRMSMappingField Model object
     * @return IndexRMSMappingField Bean request
     */
    public static IndexRMSMappingFieldRB fromIndexRMSMappingField(IndexRMSMappingField indexRMSMappingField) {
        // Dereferences the argument at once, so passing null throws NullPointerException. Both
        // maps are handed over as the model getters return them; no copy is made here.
        return builder()
            .id(indexRMSMappingField.getId())
            .fieldHeader(indexRMSMappingField.getFieldHeader())
            .displayName(indexRMSMappingField.getDisplayName())
            .esDataFieldType(indexRMSMappingField.getEsDataFieldType())
            .entityType(indexRMSMappingField.getEntityType())
            .defaultWeight(indexRMSMappingField.getDefaultWeight())
            .displayOnResult(indexRMSMappingField.isDisplayOnResult())
            .displayOnSearch(indexRMSMappingField.isDisplayOnSearch())
            .searchDisplayType(indexRMSMappingField.getSearchDisplayType())
            .searchPosition(indexRMSMappingField.getSearchPosition())
            .resultPosition(indexRMSMappingField.getResultPosition())
            .fieldWidthType(indexRMSMappingField.getFieldWidthType())
            .enableImport(indexRMSMappingField.isEnableImport())
            .multiValued(indexRMSMappingField.isMultiValued())
            .delimiter(indexRMSMappingField.getDelimiter())
            .groupedField(indexRMSMappingField.isGroupedField())
            .combinedField(indexRMSMappingField.isCombinedField())
            .isPrimaryKey(indexRMSMappingField.isPrimaryKey())
            .entityTypeFieldName(indexRMSMappingField.getEntityTypeFieldName())
            .entityTypeMap(indexRMSMappingField.getEntityTypeMap())
            .groupFieldMapping(indexRMSMappingField.getGroupFieldMapping())
            .build();
    }

    /**
     * Converts IndexRMSMappingFieldRB Bean Request object IndexRMSMappingField Model object
     *
     * @param indexRMSMappingFieldRB IndexRMSMappingField Bean request
     * @return IndexRMSMappingField Model object
     */
    public static IndexRMSMappingField fromIndexRMSMappingFieldRB(IndexRMSMappingFieldRB indexRMSMappingFieldRB) {
        // Mirrors fromIndexRMSMappingField field for field. A property added to this class must be
        // added to both builders. Otherwise it is silently dropped in that direction and arrives
        // as null, false or 0.
        return IndexRMSMappingField.builder()
                .id(indexRMSMappingFieldRB.getId())
                .fieldHeader(indexRMSMappingFieldRB.getFieldHeader())
                .displayName(indexRMSMappingFieldRB.getDisplayName())
                .esDataFieldType(indexRMSMappingFieldRB.getEsDataFieldType())
                .entityType(indexRMSMappingFieldRB.getEntityType())
                .defaultWeight(indexRMSMappingFieldRB.getDefaultWeight())
                .displayOnResult(indexRMSMappingFieldRB.isDisplayOnResult())
                .displayOnSearch(indexRMSMappingFieldRB.isDisplayOnSearch())
                .searchDisplayType(indexRMSMappingFieldRB.getSearchDisplayType())
                .searchPosition(indexRMSMappingFieldRB.getSearchPosition())
                .resultPosition(indexRMSMappingFieldRB.getResultPosition())
                .fieldWidthType(indexRMSMappingFieldRB.getFieldWidthType())
                .enableImport(indexRMSMappingFieldRB.isEnableImport())
                .multiValued(indexRMSMappingFieldRB.isMultiValued())
                .delimiter(indexRMSMappingFieldRB.getDelimiter())
                .groupedField(indexRMSMappingFieldRB.isGroupedField())
                .combinedField(indexRMSMappingFieldRB.isCombinedField())
                .isPrimaryKey(indexRMSMappingFieldRB.isPrimaryKey())
                .entityTypeFieldName(indexRMSMappingFieldRB.getEntityTypeFieldName())
                .entityTypeMap(indexRMSMappingFieldRB.getEntityTypeMap())
                .groupFieldMapping(indexRMSMappingFieldRB.getGroupFieldMapping())
                .build();
    }
}
