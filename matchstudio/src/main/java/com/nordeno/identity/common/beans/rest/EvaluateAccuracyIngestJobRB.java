package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents an evaluate accuracy ingest job with its items.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EvaluateAccuracyIngestJobRB {
    String id;

    /**
     * The name differs from the item list in EvaluateAccuracyIngestJobItemResponse, so the Lombok
     * accessors here are getEvaluateIngestJobItems and setEvaluateIngestJobItems.
     */
    List<EvaluateAccuracyIngestJobItemRB> evaluateIngestJobItems;
}
