/*
 * Wraps a list of ingest job items as a single response body.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates a builder, accessors and both a no-arg and an all-args constructor.
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class IngestJobItemResponse {

    /**
     * Ingest Job Items
     */
    List<IngestJobItemRB> ingestJobItems;
}
