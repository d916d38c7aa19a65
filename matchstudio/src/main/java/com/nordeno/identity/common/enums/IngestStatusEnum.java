package com.nordeno.identity.common.enums;

/**
 * Enum for ingest request status
 * SUCCESSFUL - The request was processed sucessfully
 * FAILED - The request processing failed at some point
 * QUEUED - The request has been queued
 * WAIT - The request is waiting for some work to be queued
 */
public enum IngestStatusEnum {
    /**
     * WAIT follows QUEUED; appending keeps the existing ordinal() values unchanged.
     */
    SUCCESSFUL, FAILED, QUEUED, WAIT

}
