/*
 * Holds cluster health: a status string, an unassigned shard count, and per-index health in a map
 * keyed by string.
 */
package com.nordeno.identity.data.actions.types;

import java.util.Map;

import lombok.Data;

@Data
public class ClusterHealthMS {

    public String status;
    public Integer unassigned_shards;
    public Map<String, IndexHealthMS> indices;
}
