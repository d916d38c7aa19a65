/*
 * Holds a bulk write reply: an overall error flag and one result per item.
 */
package com.nordeno.identity.data.actions.types;

import java.util.List;

public class BulkResponseMS {

    public boolean errors;
    public List<IndexResultMS> items;
}
