/*
 * Holds a deletion reply's counts, its timeout flag and untyped failure entries; Lombok @Data adds
 * the accessors.
 */
package com.nordeno.identity.data.actions.types;

import lombok.Data;

@Data
public class DeleteResponseMS {

    public int took;
    public boolean timed_out;
    public int total;
    public int deleted;
    public Object[] failures;
}
