/*
 * Pairs each response label with an EntityTypeEnum constant, so an entity type can be turned into
 * its label and back. Both lookups scan values() in declaration order and return an Optional
 * rather than throwing. EntityTypeEnum.NULL has no pair, so looking it up yields empty.
 */
package com.nordeno.identity.common.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * Entity Type response enum with name and its mapping.
 */
public enum EntityTypeResponseEnum {

    RNI_PERSON_NAME("PERSON", EntityTypeEnum.PERSON),
    RNI_ORGANIZATION_NAME("ORGANIZATION", EntityTypeEnum.ORGANIZATION),
    RNI_LOCATION_NAME("LOCATION", EntityTypeEnum.LOCATION),
    RNI_DATE("DATE", EntityTypeEnum.DATE),
    RNI_ADDRESS("ADDRESS", EntityTypeEnum.ADDRESS),
    NONE("NONE", EntityTypeEnum.NONE);

    private final String name;
    private final EntityTypeEnum entityTypeEnum;

    EntityTypeResponseEnum(String name, EntityTypeEnum entityTypeEnum) {
        this.name = name;
        this.entityTypeEnum = entityTypeEnum;
    }

    public String getName() {
        return this.name;
    }

    public EntityTypeEnum getEntityTypeEnum() {
        return this.entityTypeEnum;
    }

    /**
     * Compares by identity. Each EntityTypeEnum appears at most once here, so findFirst is
     * unambiguous; a null argument matches nothing and returns empty.
     */
    public static Optional<EntityTypeResponseEnum> getEntityTypeByEnum(EntityTypeEnum value) {
        return Arrays.stream(values()).filter(entityTypeResponseEnum -> entityTypeResponseEnum.entityTypeEnum == value).findFirst();
    }

    /**
     * The match is exact and case-sensitive: "PERSON" finds RNI_PERSON_NAME, but "person" or null
     * returns empty.
     */
    public static Optional<EntityTypeResponseEnum> getEntityTypeByName(String name) {
        return Arrays.stream(values()).filter(entityTypeResponseEnum -> entityTypeResponseEnum.name.equals(name)).findFirst();
    }
}
