/*
 * Plain data record for one attribute type: a name, a data type given as text, an example value,
 * the entity type it belongs to and a default weight. Lombok supplies the constructors, builder,
 * accessors, equality and toString.
 */
package com.nordeno.identity.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@Builder
@Data
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class AttributeType {

    /**
     * These constants are only text that can be stored in dataType, and nothing in this class
     * limits dataType to them.
     */
    public static final String DATA_TYPE_RNI_NAME   = "rni_name";
    public static final String DATA_TYPE_RNI_DATE   = "rni_date";
    public static final String DATA_TYPE_KEYWORD    = "keyword";
    public static final String DATA_TYPE_TEXT       = "text";
    public static final String DATA_TYPE_INTEGER    = "integer";
    public static final String DATA_TYPE_FLOAT      = "float";
    public static final String DATA_TYPE_BOOLEAN    = "boolean";
    public static final String DATA_TYPE_IP         = "ip";
    public static final String FULL_NAME = "Full Name";

    private Long        id;
    private String      typeName;
    private String      dataType;
    private String      example;
    private EntityType  entityType;
    private Float       defaultWeight;
}
