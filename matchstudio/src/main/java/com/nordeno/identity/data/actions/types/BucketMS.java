/*
 * Holds one aggregation bucket with an untyped key and its document count.
 */
package com.nordeno.identity.data.actions.types;

import lombok.Data;

@Data
public class BucketMS {

    public Object key;
    public int doc_count;
}
