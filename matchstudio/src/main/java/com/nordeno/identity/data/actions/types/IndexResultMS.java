/*
 * Wraps one bulk item's result under an index field; the nested types add the item's status code
 * and an error object carrying a type and a reason.
 */
package com.nordeno.identity.data.actions.types;

public class IndexResultMS {

    public IndexInnerResultMS index;

    public static class IndexInnerResultMS {
        public String _index;
        public String _id;
        public String result;
        public int status;
        public DocIngestErrorMS error;
    }

    public static class DocIngestErrorMS {
        public String type;
        public String reason;
    }
}
