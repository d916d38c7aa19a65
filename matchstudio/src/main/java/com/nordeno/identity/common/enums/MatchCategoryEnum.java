package com.nordeno.identity.common.enums;

/**
 * Enum of MatchCategory
 */
public enum MatchCategoryEnum {

	/**
	 * All values
	 */
	ALL,
    /**
     * High Probability Match
     */
    HIGH,

    /**
     * Possible Match
     */
    POSSIBLE,

    /**
     * No Probability Match
     */
    NO,
	
	/**
	 * Unprocessed
	 */
	UNPROCESSED
}
