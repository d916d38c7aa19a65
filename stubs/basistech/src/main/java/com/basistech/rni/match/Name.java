// Stand-in for the matching library's name value (not served by any registry).
package com.basistech.rni.match;

import com.basistech.util.NEConstants;

/** A name with its entity type (a {@link NEConstants} type number). */
public class Name {
    private final String data;
    private final int entityType;

    Name(String data, int entityType) {
        this.data = data;
        this.entityType = entityType;
    }

    public String getData() {
        return data;
    }

    public int getEntityType() {
        return entityType;
    }

    /** The entity type's name, e.g. PERSON. */
    public String getEntityTypeName() {
        return NEConstants.toString(entityType);
    }
}
