package com.nordeno.identity.data.actions.types;

import java.util.Map;

/**
 * Health of one index in a _cluster/health response; shards is filled only for level=shards,
 * keyed by shard number.
 */
public class IndexHealthMS {

    public String status;
    public Map<String, ShardHealthMS> shards;

    public static class ShardHealthMS {
        public String status;
    }
}
