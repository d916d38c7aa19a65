/*
 * Holds one document count, stored as a long.
 */
package com.nordeno.identity.data.actions.types;

public class IndexRecordCountMS {

    public long count;
}
