package com.nordeno.identity.common.enums;

public enum EntityTypeEnum {

    PERSON(Constants.RNI_NAME), LOCATION(Constants.RNI_NAME), ORGANIZATION(Constants.RNI_NAME), DATE("rni_date"), ADDRESS("rni_address"), NONE(Constants.RNI_NAME),
    /**
     * NULL maps to an empty type name and has no EntityTypeResponseEnum entry.
     */
    NULL("");

    /**
     * name of the Enum object
     */
    private final String name;

    /**
     * Constructor for entity type enum
     *
     * @param name Name of the entity
     */
    EntityTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The string sits in a nested class because enum constants come before every other static
     * field and cannot use one by simple name.
     */
    private static final class Constants {

        public static final String RNI_NAME = "rni_name";

    }
}
