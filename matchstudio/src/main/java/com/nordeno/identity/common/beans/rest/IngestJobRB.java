/*
 * Pairs an ingest job id with its items; IngestJobResponse nests a list of these jobs.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok's equals and hashCode cover both fields, so two jobs with the same id but different items
 * are unequal.
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class IngestJobRB {

    /**
     * Ingest Job Id
     */
    String id;

    /**
     * Ingest Job Items
     */
    List<IngestJobItemRB> ingestJobItems;
}
