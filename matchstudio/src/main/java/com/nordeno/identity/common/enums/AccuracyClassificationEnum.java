package com.nordeno.identity.common.enums;

/**
 * Enum of EvaluateAccuracyTXO Classifications
 */
public enum AccuracyClassificationEnum {

	/**
	 * Two mentions that should match do match.
	 */
	 TRUE_POSITIVE("TP"), 
	 FALSE_POSITIVE("FP"), 
	 TRUE_NEGATIVE("TN"), 
	 FALSE_NEGATIVE("FN");
	
	 /**
	  * Holds the two-letter code returned by getName; name() still returns the constant name, e.g.
	  * TRUE_POSITIVE, not TP.
	  */
	 private final String name;

	    /**
	     * Constructor for enum
	     *
	     * @param name short code of the classification
	     */
	    AccuracyClassificationEnum(String name) {
	        this.name = name;
	    }

	    /**
	     * Getter for name enum
	     *
	     * @return {@link String} name
	     */
	    public String getName() {
	        return name;
	    }
}
