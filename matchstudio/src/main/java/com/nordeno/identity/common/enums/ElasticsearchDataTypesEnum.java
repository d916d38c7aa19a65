/*
 * Names the field data types an imported column can be mapped to, each carrying the lowercase
 * string used as the type name. The three rni_ types form the group types that
 * GroupFieldMappingEnum breaks into sub-fields, and DO_NOT_IMPORT marks a column to skip.
 */
package com.nordeno.identity.common.enums;

import java.util.Arrays;
import java.util.List;

public enum ElasticsearchDataTypesEnum {

    RNI_NAME("rni_name"),
    RNI_DATE("rni_date"),
    RNI_ADDRESS("rni_address"),
    KEYWORD("keyword"),
    TEXT("text"),
    INTEGER("integer"),
    DOUBLE("double"),
    FLOAT("float"),
    BOOLEAN("boolean"),
    LONG("long"),
    SHORT("short"),
    DO_NOT_IMPORT("do_not_import");

    /**
     * A fixed-size list built by Arrays.asList. allowedGroup answers by membership in it, so
     * KEYWORD or null gives false.
     */
    public static final List<ElasticsearchDataTypesEnum> GROUP_FIELDS = Arrays.asList(RNI_NAME, RNI_ADDRESS, RNI_DATE);
    private final String name;

    ElasticsearchDataTypesEnum(String name) {
        this.name = name;
    }

    public static boolean allowedGroup(ElasticsearchDataTypesEnum elasticsearchDataTypesEnum) {
        return GROUP_FIELDS.contains(elasticsearchDataTypesEnum);
    }

    public String getName() {
        return name;
    }

}
