/*
 * Lists the named sub-fields that one group field can be split into. Each constant is tied to the
 * Elasticsearch data type it belongs to: five name slots for rni_name, eighteen address parts for
 * rni_address, and day, month and year for rni_date. getEnumSetForDataType groups the constants by
 * that type, using isInGroup as the test. Adding a constant with one of these types automatically
 * adds it to that type's set.
 */
package com.nordeno.identity.common.enums;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Enum with group fields mapping for respective data type.
 */
public enum GroupFieldMappingEnum {

    NAME_FIELD1(ElasticsearchDataTypesEnum.RNI_NAME),
    NAME_FIELD2(ElasticsearchDataTypesEnum.RNI_NAME),
    NAME_FIELD3(ElasticsearchDataTypesEnum.RNI_NAME),
    NAME_FIELD4(ElasticsearchDataTypesEnum.RNI_NAME),
    NAME_FIELD5(ElasticsearchDataTypesEnum.RNI_NAME),
    HOUSE(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    HOUSE_NUMBER(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    ROAD(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    UNIT(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    LEVEL(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    STAIRCASE(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    ENTRANCE(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    SUBURB(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    CITY_DISTRICT(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    CITY(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    ISLAND(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    STATE_DISTRICT(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    STATE(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    COUNTRY_REGION(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    COUNTRY(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    WORLD_REGION(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    POST_CODE(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    PO_BOX(ElasticsearchDataTypesEnum.RNI_ADDRESS),
    DAY(ElasticsearchDataTypesEnum.RNI_DATE),
    MONTH(ElasticsearchDataTypesEnum.RNI_DATE),
    YEAR(ElasticsearchDataTypesEnum.RNI_DATE);

    /**
     * Holds the same three group types as ElasticsearchDataTypesEnum.GROUP_FIELDS, in the order
     * name, address, date.
     */
    public static final List<ElasticsearchDataTypesEnum> ELASTICSEARCH_DATA_TYPES_ENUMS = Arrays.asList(ElasticsearchDataTypesEnum.RNI_NAME,
            ElasticsearchDataTypesEnum.RNI_ADDRESS, ElasticsearchDataTypesEnum.RNI_DATE);

    /**
     * This field is package-private and set only by the constructor. isInGroup compares it by
     * identity.
     */
    final ElasticsearchDataTypesEnum elasticsearchDataTypesEnum;

    GroupFieldMappingEnum(ElasticsearchDataTypesEnum elasticsearchDataTypesEnum) {
        this.elasticsearchDataTypesEnum = elasticsearchDataTypesEnum;
    }

    public boolean isInGroup(ElasticsearchDataTypesEnum elasticsearchDataTypesEnum) {
        return this.elasticsearchDataTypesEnum == elasticsearchDataTypesEnum;
    }

    /**
     * Builds a new, mutable set on each call by testing every constant. RNI_DATE gives {DAY,
     * MONTH, YEAR}, RNI_NAME gives the five NAME_FIELD constants, and RNI_ADDRESS gives the
     * eighteen constants from HOUSE to PO_BOX. A type with no sub-fields, such as KEYWORD, or a
     * null argument returns an empty set.
     */
    public static EnumSet<GroupFieldMappingEnum> getEnumSetForDataType(ElasticsearchDataTypesEnum elasticsearchDataTypesEnum) {

        final EnumSet<GroupFieldMappingEnum> result = EnumSet.noneOf(GroupFieldMappingEnum.class);

        // EnumSet keeps constants in declaration order, so callers iterating the result see them
        // in the order they are listed above.
        for(GroupFieldMappingEnum groupFieldMappingEnum : GroupFieldMappingEnum.values()) {
            if(groupFieldMappingEnum.isInGroup(elasticsearchDataTypesEnum)) {
                result.add(groupFieldMappingEnum);
            }
        }

        return result;
    }

}
