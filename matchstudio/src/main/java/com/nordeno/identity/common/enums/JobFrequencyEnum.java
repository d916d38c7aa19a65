package com.nordeno.identity.common.enums;

/**
 * Set of possible reoccurring job frequencies
 */
public enum JobFrequencyEnum {
    /**
     * Constants run from shortest to longest interval in declaration order.
     */
    EVERY_MINUTE, HOURLY, DAILY, WEEKLY, MONTHLY, QUARTERLY
}
