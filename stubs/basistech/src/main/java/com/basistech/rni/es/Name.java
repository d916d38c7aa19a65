// Stand-in for the matching library's Elasticsearch name value (not served by any registry).
package com.basistech.rni.es;

import com.basistech.util.NEConstants;

/** A name with its entity type (a {@link NEConstants} type number). */
public class Name {
    private final String data;
    private final int entityType;

    private Name(Builder builder) {
        this.data = builder.data;
        this.entityType = builder.entityType;
    }

    public String getData() {
        return data;
    }

    public int getEntityType() {
        return entityType;
    }

    /** Builds a {@link Name}. */
    public static class Builder {
        private String data;
        private int entityType;

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public Builder entityType(int entityType) {
            this.entityType = entityType;
            return this;
        }

        public Name build() {
            return new Name(this);
        }
    }
}
