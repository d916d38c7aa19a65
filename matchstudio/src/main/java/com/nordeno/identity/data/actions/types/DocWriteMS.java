/*
 * Holds the reply to a single document write: id, index, result text and forced-refresh flag.
 */
package com.nordeno.identity.data.actions.types;

public class DocWriteMS {

    public String _id;
    public String _index;
    public String result;
    public boolean forced_refresh;
}
