/*
 * Error payload holding a name, a message and an Instant timestamp, built or filled through
 * Lombok-generated accessors.
 */
package com.nordeno.identity.common.beans.rest;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public class ErrorResponse {
        private String error;
        private String message;
        private Instant timestamp;
    }
