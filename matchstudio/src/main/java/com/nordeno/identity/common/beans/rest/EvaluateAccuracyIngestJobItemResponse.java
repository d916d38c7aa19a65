package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents a response to evaluate accuracy ingest job item request.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EvaluateAccuracyIngestJobItemResponse {
    /**
     * Null when made by the no-args constructor or by a builder that never sets it, since Lombok
     * adds no empty default.
     */
    List<EvaluateAccuracyIngestJobItemRB> evaluateAccuracyIngestJobItems;
}
