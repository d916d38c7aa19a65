package com.nordeno.identity.common.enums;

public enum ServerStatusEnum {

    /**
     *
     * Status for successful servers
     *
     */
    SUCCESS,

    /**
     *
     * Status for failed servers
     *
     */
    FAILED,

    /**
     *
     * Status for queued servers
     *
     */
    QUEUED
}
