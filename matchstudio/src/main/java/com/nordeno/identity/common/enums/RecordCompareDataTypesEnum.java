/*
 * Maps each importable data type to the type name used for record comparison. Several constants
 * share one target; for example, INTEGER, DOUBLE, FLOAT, LONG and SHORT all map to rni_number. The
 * constants mirror ElasticsearchDataTypesEnum, except that there is no DO_NOT_IMPORT.
 */
package com.nordeno.identity.common.enums;

public enum RecordCompareDataTypesEnum {
    RNI_NAME("rni_name"),
    RNI_DATE("rni_date"),
    RNI_ADDRESS("rni_address"),
    KEYWORD("rni_string"),
    TEXT("rni_string"),
    INTEGER("rni_number"),
    DOUBLE("rni_number"),
    FLOAT("rni_number"),
    BOOLEAN("rni_boolean"),
    LONG("rni_number"),
    SHORT("rni_number");

    private final String matchApiType;

    RecordCompareDataTypesEnum(String matchApiType) {
        this.matchApiType = matchApiType;
    }

    public String getMatchApiType() { return matchApiType; }

}
