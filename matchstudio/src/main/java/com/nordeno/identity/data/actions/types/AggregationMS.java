/*
 * Holds one aggregation result: its bucket list plus two document-count figures.
 */
package com.nordeno.identity.data.actions.types;

import java.util.List;

import lombok.Data;

@Data
public class AggregationMS {

    public int doc_count_error_upper_bound;
    public int sum_other_doc_count;
    public List<BucketMS> buckets;
}
