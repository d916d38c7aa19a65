package com.nordeno.identity.common.enums;

/**
 * Ordinal follows declaration order; keep SUCCESSFUL, INPROGRESS, FAILED in place.
 */
public enum IndexCreationStatusEnum {

	/**
	 * Used for a successfully processed index creation request
	 */
	SUCCESSFUL,

	/**
	 * Used for a in progress index creation request
	 */
	INPROGRESS,

	/**
	 * Used for a failed index creation request
	 */
	FAILED
}
