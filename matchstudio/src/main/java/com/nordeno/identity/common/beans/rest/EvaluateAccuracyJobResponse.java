package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents a response to evaluate accuracy job response.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EvaluateAccuracyJobResponse {
    /**
     * Stays null unless set, because neither the builder nor the no-args constructor supplies an
     * empty list.
     */
    List<EvaluateAccuracyIngestJobRB> evaluateIngestJobs;
}
