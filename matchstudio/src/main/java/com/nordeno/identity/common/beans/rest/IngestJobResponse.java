/*
 * Wraps a list of ingest jobs, each carrying its own items.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The no-arg constructor lets the bean be created empty and filled through setters.
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class IngestJobResponse {

    /**
     * Ingest Jobs
     */
    List<IngestJobRB> ingestJobs;
}
