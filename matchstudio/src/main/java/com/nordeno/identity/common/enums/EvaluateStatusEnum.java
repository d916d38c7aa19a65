/*
 * Lifecycle states of an evaluation job: queued, failed or succeeded.
 */
package com.nordeno.identity.common.enums;

public enum EvaluateStatusEnum {

	QUEUED,
	FAILED, 
	SUCCESS
}
