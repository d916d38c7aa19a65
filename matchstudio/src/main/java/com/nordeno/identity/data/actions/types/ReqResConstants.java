/*
 * Collects the key strings shared by request building and response reading, so every use spells
 * each key the same way; the class is abstract, so it cannot be instantiated directly.
 */
package com.nordeno.identity.data.actions.types;

public abstract class ReqResConstants {
    public static final String AGGREGATIONS = "aggregations";
    /**
     * Both aggregation strings end with '#', so appending an aggregation name gives a typed key
     * such as sterms#colour; composite# works the same way.
     */
    public static final String AGG_STERMS = "sterms#";
    public static final String AGG_COMPOSITE = "composite#";
    public static final String BOOL = "bool";
    public static final String EXPLAIN = "explain";
    public static final String MAPPINGS = "mappings";
    public static final String PROPERTIES = "properties";
    public static final String QUERY = "query";
    public static final String QUERY_WEIGHT = "query_weight";
    public static final String RESCORE = "rescore";
    public static final String RESCORE_QUERY_WEIGHT = "rescore_query_weight";
    public static final String SETTINGS = "settings";
    public static final String SIZE = "size";
    public static final String SORT = "sort";
    public static final String WINDOW_SIZE = "window_size";
}
