// Stand-in for the search cluster (Elasticsearch 9.4.2 / OpenSearch 2.19.0 with the matching plugin) that MatchStudio calls.
package project.stub.searchcluster;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import project.stub.searchcluster.Cluster.ApiException;
import project.stub.searchcluster.Http.Request;
import project.stub.searchcluster.Http.Response;

/**
 * A one-node search cluster held in memory, listening on 127.0.0.1. It answers the REST calls
 * MatchStudio makes: cluster info, health, cat indices/plugins, privileges, index create / exists
 * / delete / mapping / refresh / count, documents, _bulk, _search (typed_keys, bool/match/term
 * queries, terms and composite aggregations, function-score rescoring with the plugin's document
 * score, explain), _delete_by_query, and the plugin's /rni_plugin endpoints.
 *
 * <p>Start from code with {@link #start(int)} (port 0 picks a free port, see {@link #port()}) and
 * stop with {@link #close()}; from the command line: {@code java ... SearchClusterStub PORT
 * [elasticsearch|opensearch]}.
 */
public final class SearchClusterStub implements AutoCloseable {

    /** The product and version the root endpoint reports; MatchStudio accepts exactly these. */
    public enum Flavor {
        ELASTICSEARCH("9.4.2", "10.2.1"),
        OPENSEARCH("2.19.0", "9.12.1");

        final String version;
        final String luceneVersion;

        Flavor(String version, String luceneVersion) {
            this.version = version;
            this.luceneVersion = luceneVersion;
        }
    }

    /** The plugin component name that the plugin check looks for in _cat/plugins. */
    static final String PLUGIN_COMPONENT = "babel-street-match";

    private final Flavor flavor;
    private final Cluster cluster = new Cluster();
    private final MatchPlugin plugin = new MatchPlugin(cluster);
    private final QueryEngine engine = new QueryEngine(cluster, plugin);
    private final Http http;

    private SearchClusterStub(int port, Flavor flavor) throws IOException {
        this.flavor = flavor;
        this.http = new Http(port, this::handle);
    }

    /** Starts an Elasticsearch-flavoured stand-in on 127.0.0.1:port (0 = any free port). */
    public static SearchClusterStub start(int port) {
        return start(port, Flavor.ELASTICSEARCH);
    }

    public static SearchClusterStub start(int port, Flavor flavor) {
        try {
            return new SearchClusterStub(port, flavor);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on 127.0.0.1:" + port, e);
        }
    }

    /** The bound port. */
    public int port() {
        return http.port();
    }

    /** The base URL, e.g. http://127.0.0.1:9200. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    public void close() {
        http.close();
    }

    /** Arguments: [port (default 9200)] [elasticsearch|opensearch]. Runs until stopped. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        Flavor flavor = args.length > 1 ? Flavor.valueOf(args[1].toUpperCase(Locale.ROOT)) : Flavor.ELASTICSEARCH;
        SearchClusterStub stub = start(port, flavor);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stub.close();
            stopped.countDown();
        }));
        System.out.println("search-cluster stand-in (" + flavor.name().toLowerCase(Locale.ROOT) + " "
                + flavor.version + ") listening on " + stub.url());
        stopped.await();
    }

    // ---- routing ----

    private Response handle(Request req) {
        try {
            synchronized (cluster) {
                return route(req);
            }
        } catch (ApiException e) {
            return Response.json(e.status, e.toJson());
        }
    }

    private Response route(Request req) {
        List<String> p = req.path();
        String m = req.method();
        if (p.isEmpty()) {
            return json(root());
        }
        String first = p.get(0);
        switch (first) {
            case "_cluster":
                if ("health".equals(req.segment(1))) {
                    return json(cluster.health(req.param("level"), req.segment(2)));
                }
                break;
            case "_cat":
                if ("indices".equals(req.segment(1))) {
                    return cat(req, new ArrayList<>(cluster.catIndices(req.segment(2))));
                }
                if ("plugins".equals(req.segment(1))) {
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("name", Cluster.NODE);
                    row.put("component", PLUGIN_COMPONENT);
                    row.put("version", flavor.version);
                    return cat(req, List.of(row));
                }
                break;
            case "_security":
                if (p.size() == 3 && "_has_privileges".equals(p.get(2))) {
                    return json(hasPrivileges(body(req)));
                }
                break;
            case "rni_plugin":
                return plugin.handle(req);
            case "_bulk":
                return json(cluster.bulk(null, req.bodyText()));
            case "_search":
                return json(engine.search(null, bodyOrEmpty(req), req.params()));
            case "_count":
                return json(count(null, req));
            case "_refresh":
                return json(cluster.refresh("_all"));
            case "_mapping":
                return json(cluster.mappings("_all"));
            default:
                return indexLevel(req, first);
        }
        throw new ApiException(400, "illegal_argument_exception", "no handler for [" + m + " /" + String.join("/", p) + "]");
    }

    private Response indexLevel(Request req, String index) {
        String m = req.method();
        String action = req.segment(1);
        if (action == null) {
            return switch (m) {
                case "PUT" -> json(cluster.createIndex(index, bodyOrNull(req)));
                case "HEAD" -> {
                    try {
                        boolean any = !cluster.resolve(index).isEmpty();
                        yield Response.json(any ? 200 : 404, "");
                    } catch (ApiException e) {
                        yield Response.json(404, "");
                    }
                }
                case "DELETE" -> json(cluster.deleteIndex(index));
                case "GET" -> json(cluster.describe(index));
                default -> throw methodNotAllowed(req);
            };
        }
        switch (action) {
            case "_search":
                return json(engine.search(index, bodyOrEmpty(req), req.params()));
            case "_count":
                return json(count(index, req));
            case "_delete_by_query":
                return json(engine.deleteByQuery(index, body(req)));
            case "_refresh":
                return json(cluster.refresh(index));
            case "_mapping":
                return "GET".equals(m) ? json(cluster.mappings(index)) : json(cluster.putMapping(index, body(req)));
            case "_bulk":
                return json(cluster.bulk(index, req.bodyText()));
            case "_doc":
            case "_create":
                return document(req, index, action);
            default:
                throw new ApiException(400, "illegal_argument_exception",
                        "no handler for [" + m + " /" + String.join("/", req.path()) + "]");
        }
    }

    private Response document(Request req, String indexName, String action) {
        String id = req.segment(2);
        String m = req.method();
        if ("GET".equals(m) || "HEAD".equals(m)) {
            ObjectNode doc = cluster.getDoc(cluster.get(indexName), id);
            return Response.json(doc.path("found").asBoolean() ? 200 : 404, Cluster.write(doc));
        }
        if ("DELETE".equals(m)) {
            ObjectNode r = cluster.deleteDoc(cluster.get(indexName), id);
            return Response.json("not_found".equals(r.path("result").asText()) ? 404 : 200, Cluster.write(r));
        }
        if (!"POST".equals(m) && !"PUT".equals(m)) {
            throw methodNotAllowed(req);
        }
        if (id == null && "PUT".equals(m)) {
            throw methodNotAllowed(req);
        }
        if (!cluster.indices.containsKey(indexName)) {
            cluster.createIndex(indexName, null);
        }
        String opType = "_create".equals(action) || "create".equals(req.param("op_type")) ? "create" : "index";
        ObjectNode r = cluster.indexDoc(cluster.get(indexName), id, body(req), opType);
        if (req.param("refresh") != null && !"false".equals(req.param("refresh"))) {
            r.put("forced_refresh", true);
        }
        return Response.json("created".equals(r.path("result").asText()) ? 201 : 200, Cluster.write(r));
    }

    private ObjectNode count(String index, Request req) {
        ObjectNode out = Cluster.JSON.createObjectNode().put("count", engine.count(index, bodyOrNull(req)));
        int shards = cluster.resolve(index == null ? "_all" : index).stream().mapToInt(i -> i.shards).sum();
        return Cluster.shardsNode(out, shards);
    }

    private ObjectNode root() {
        ObjectNode r = Cluster.JSON.createObjectNode().put("name", Cluster.NODE).put("cluster_name", Cluster.NAME)
                .put("cluster_uuid", cluster.uuid);
        ObjectNode v = r.putObject("version");
        if (flavor == Flavor.OPENSEARCH) {
            v.put("distribution", "opensearch");
        } else {
            v.put("build_flavor", "default");
        }
        v.put("number", flavor.version).put("build_type", "stand-in").put("build_hash", "0000000")
                .put("build_date", "2025-01-01T00:00:00.000Z").put("build_snapshot", false)
                .put("lucene_version", flavor.luceneVersion)
                .put("minimum_wire_compatibility_version", flavor == Flavor.OPENSEARCH ? "7.10.0" : "8.19.0")
                .put("minimum_index_compatibility_version", flavor == Flavor.OPENSEARCH ? "7.0.0" : "8.0.0");
        return r;
    }

    /** No security realm here: every requested privilege is reported as held. */
    private static ObjectNode hasPrivileges(JsonNode body) {
        ObjectNode r = Cluster.JSON.createObjectNode().put("username", "stand-in").put("has_all_requested", true);
        ObjectNode clusterPrivileges = r.putObject("cluster");
        body.path("cluster").forEach(c -> clusterPrivileges.put(c.asText(), true));
        ObjectNode index = r.putObject("index");
        for (JsonNode entry : body.path("index")) {
            for (JsonNode name : entry.path("names")) {
                ObjectNode granted = index.has(name.asText()) ? (ObjectNode) index.get(name.asText())
                        : index.putObject(name.asText());
                entry.path("privileges").forEach(pr -> granted.put(pr.asText(), true));
            }
        }
        r.putObject("application");
        return r;
    }

    /** Cat output: JSON rows with format=json, else a text table; h= picks and orders columns. */
    private static Response cat(Request req, List<Map<String, String>> rows) {
        String h = req.param("h");
        List<Map<String, String>> picked = new ArrayList<>();
        for (Map<String, String> row : rows) {
            if (h == null || h.isBlank()) {
                picked.add(row);
            } else {
                Map<String, String> sub = new LinkedHashMap<>();
                for (String col : h.split(",")) {
                    sub.put(col.trim(), row.get(col.trim()));
                }
                picked.add(sub);
            }
        }
        String sortBy = req.param("s");
        if (sortBy != null && !sortBy.isBlank()) {
            String col = sortBy.split(":")[0];
            picked.sort((a, b) -> String.valueOf(a.get(col)).compareTo(String.valueOf(b.get(col))));
        }
        if ("json".equals(req.param("format"))) {
            ArrayNode out = Cluster.JSON.valueToTree(picked);
            return Response.json(200, Cluster.write(out));
        }
        StringBuilder text = new StringBuilder();
        if (req.flag("v") && !picked.isEmpty()) {
            text.append(String.join(" ", picked.get(0).keySet())).append('\n');
        }
        for (Map<String, String> row : picked) {
            text.append(String.join(" ", row.values().stream().map(String::valueOf).toList())).append('\n');
        }
        return Response.text(200, text.toString());
    }

    private static ApiException methodNotAllowed(Request req) {
        return new ApiException(405, "method_not_allowed", "Incorrect HTTP method for uri [/"
                + String.join("/", req.path()) + "] and method [" + req.method() + "]");
    }

    private static JsonNode body(Request req) {
        JsonNode b = bodyOrNull(req);
        if (b == null) {
            throw new ApiException(400, "parse_exception", "request body is required");
        }
        return b;
    }

    private static JsonNode bodyOrNull(Request req) {
        String text = req.bodyText();
        return text.isBlank() ? null : Cluster.parse(text);
    }

    private static JsonNode bodyOrEmpty(Request req) {
        JsonNode b = bodyOrNull(req);
        return b == null ? Cluster.JSON.createObjectNode() : b;
    }

    private static Response json(JsonNode node) {
        return Response.json(200, Cluster.write(node));
    }
}
