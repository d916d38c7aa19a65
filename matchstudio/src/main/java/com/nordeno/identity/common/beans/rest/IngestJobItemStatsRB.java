package com.nordeno.identity.common.beans.rest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identity counts for one file. These are primitive ints, so a count the builder leaves unset
 * reads as 0, the same as a real zero.
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class IngestJobItemStatsRB {
    /**
     * Reference Identity Count for the Ingest File
     */
    int referenceCount;

    /**
     * Linked Identity Count for the Ingest File
     */
    int linkedCount;

    /**
     * Non-Linkable Identity Count for the Ingest File
     */
    int newCount;

    /**
     * Duplicate Identity Count for the Ingest File
     */
    int duplicateCount;
}
