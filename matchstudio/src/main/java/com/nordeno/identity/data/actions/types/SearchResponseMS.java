package com.nordeno.identity.data.actions.types;

import java.util.List;
import java.util.Map;

/**
 * Body of a _search response. Aggregations are keyed with their type prefix ("sterms#name",
 * "composite#name"), as requests are sent with typed_keys.
 */
public class SearchResponseMS {

    public int took;
    public boolean timed_out;
    public HitsMS hits;
    public Map<String, AggregationMS> aggregations;

    public static class HitsMS {
        public TotalMS total;
        public Float max_score;
        public List<SearchHitMS> hits;
    }

    public static class TotalMS {
        /**
         * Long, so an absent count stays null rather than zero.
         */
        public Long value;
        public String relation;
    }
}
