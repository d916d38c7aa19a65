package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class is to be used to return BatchSearchJobs
 */

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BatchSearchJobResponse {
    /**
     * Null, not empty, when the builder or no-args constructor skips it.
     */
    List<BatchSearchJobRB> batchSearchJobs;
}
