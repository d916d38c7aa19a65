/*
 * Choices for how an over-long field value is shown.
 */
package com.nordeno.identity.common.enums;

public enum FieldWidthEnum {

	TRUNCATE,
	WRAP,
	EXPAND;
}
