package com.nordeno.identity.data.actions.types;

/**
 * Body of the cluster root ("/") response. version.distribution is "opensearch" on OpenSearch and
 * absent on Elasticsearch.
 */
public class PingHostMS {

    public String name;
    public String cluster_name;
    public VersionMS version;

    public static class VersionMS {
        public String number;
        public String distribution;
    }
}
