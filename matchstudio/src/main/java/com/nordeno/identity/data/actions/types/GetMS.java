/*
 * Holds a single-document fetch reply: id, index, found flag and the document source as an untyped
 * map.
 */
package com.nordeno.identity.data.actions.types;

import java.util.Map;

public class GetMS {

    public String _id;
    public String _index;
    public boolean found;
    public Map<String, Object> _source;
}
