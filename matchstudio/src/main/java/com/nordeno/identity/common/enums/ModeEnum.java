package com.nordeno.identity.common.enums;

/**
 * How a class is permitted to be modified.
 */
public enum ModeEnum {
    /**
     * Declaration order fixes ordinal() and compareTo; append new modes at the end.
     */
    FULL, LOCKED, LIMITED
}
