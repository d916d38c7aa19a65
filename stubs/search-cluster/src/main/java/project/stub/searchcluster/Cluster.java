// Stand-in in-memory indices for the search-cluster stand-in: mappings, documents, bulk, counts and cluster views.
package project.stub.searchcluster;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

/** The indices held in memory and the index, document and cluster-level REST answers. */
final class Cluster {

    static final ObjectMapper JSON = new ObjectMapper();
    static final String NAME = "search-cluster-stub";
    static final String NODE = "stub-node-1";

    /** An error answered in the cluster's error format. */
    static final class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String type;

        ApiException(int status, String type, String reason) {
            super(reason);
            this.status = status;
            this.type = type;
        }

        String toJson() {
            ObjectNode cause = JSON.createObjectNode().put("type", type).put("reason", getMessage());
            ObjectNode root = JSON.createObjectNode();
            ObjectNode error = root.putObject("error");
            error.putArray("root_cause").add(cause.deepCopy());
            error.setAll(cause);
            root.put("status", status);
            return root.toString();
        }
    }

    static final class Doc {
        final String id;
        ObjectNode source;
        long version;
        long seqNo;

        Doc(String id) {
            this.id = id;
        }
    }

    static final class Index {
        final String name;
        final String uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        final long created = System.currentTimeMillis();
        int shards = 1;
        int replicas = 1;
        final ObjectNode properties = JSON.createObjectNode();
        final Map<String, Doc> docs = new LinkedHashMap<>();
        long seqNo;
        long nextId;

        Index(String name) {
            this.name = name;
        }

        /** The green/yellow colour of a one-node cluster: replicas can never be placed. */
        String health() {
            return replicas > 0 ? "yellow" : "green";
        }
    }

    final String uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    final Map<String, Index> indices = new TreeMap<>();

    // ---- index resolution ----

    /**
     * Resolves a comma-separated list of names and wildcard patterns ("*", "*params", "_all").
     * A plain name that does not exist fails with index_not_found_exception; a pattern matching
     * nothing gives no index.
     */
    List<Index> resolve(String expression) {
        List<Index> out = new ArrayList<>();
        for (String part : expression.split(",")) {
            if (part.isEmpty()) {
                continue;
            }
            // A part starting with "-" is looked up here as a plain index name, so it fails as not
            // found, whereas a real cluster reads it as an exclusion following a wildcard.
            if ("_all".equals(part) || part.contains("*")) {
                Pattern p = Pattern.compile(("_all".equals(part) ? "*" : part).replace(".", "\\.").replace("*", ".*"));
                indices.values().stream().filter(i -> p.matcher(i.name).matches() && !out.contains(i)).forEach(out::add);
            } else {
                Index index = indices.get(part);
                if (index == null) {
                    throw notFound(part);
                }
                if (!out.contains(index)) {
                    out.add(index);
                }
            }
        }
        return out;
    }

    Index get(String name) {
        Index index = indices.get(name);
        if (index == null) {
            throw notFound(name);
        }
        return index;
    }

    static ApiException notFound(String name) {
        return new ApiException(404, "index_not_found_exception", "no such index [" + name + "]");
    }

    // ---- indices ----

    ObjectNode createIndex(String name, JsonNode body) {
        // Only these characters and prefixes are refused here; a real cluster also refuses \, /,
        // ?, ", <, >, |, # and :, the names "." and "..", and names over 255 bytes.
        if (!name.equals(name.toLowerCase()) || name.startsWith("_") || name.startsWith("-") || name.startsWith("+")
                || name.contains("*") || name.contains(",") || name.contains(" ")) {
            throw new ApiException(400, "invalid_index_name_exception", "Invalid index name [" + name + "]");
        }
        if (indices.containsKey(name)) {
            throw new ApiException(400, "resource_already_exists_exception", "index [" + name + "] already exists");
        }
        Index index = new Index(name);
        if (body != null) {
            JsonNode mappings = body.path("mappings");
            if (mappings.has("_doc")) {
                mappings = mappings.get("_doc");
            }
            if (mappings.path("properties").isObject()) {
                index.properties.setAll((ObjectNode) mappings.get("properties"));
            }
            JsonNode settings = body.path("settings");
            JsonNode nested = settings.path("index");
            index.shards = intSetting(settings, nested, "number_of_shards", 1);
            index.replicas = intSetting(settings, nested, "number_of_replicas", 1);
        }
        indices.put(name, index);
        return JSON.createObjectNode().put("acknowledged", true).put("shards_acknowledged", true).put("index", name);
    }

    private static int intSetting(JsonNode settings, JsonNode nested, String key, int dflt) {
        // Only "index.<key>" or a nested "index" object is read, so a bare key such as
        // "number_of_shards" directly under settings falls back to the default here, while a real
        // cluster accepts it.
        JsonNode v = nested.has(key) ? nested.get(key) : settings.get("index." + key);
        return v == null ? dflt : Integer.parseInt(v.asText());
    }

    ObjectNode deleteIndex(String expression) {
        for (Index index : resolve(expression)) {
            indices.remove(index.name);
        }
        return JSON.createObjectNode().put("acknowledged", true);
    }

    /** GET /{index}: aliases, mappings and settings of each index. */
    ObjectNode describe(String expression) {
        ObjectNode out = JSON.createObjectNode();
        for (Index index : resolve(expression)) {
            ObjectNode entry = out.putObject(index.name);
            entry.putObject("aliases");
            entry.set("mappings", mappingOf(index));
            ObjectNode settings = entry.putObject("settings").putObject("index");
            settings.put("number_of_shards", String.valueOf(index.shards));
            settings.put("number_of_replicas", String.valueOf(index.replicas));
            settings.put("provided_name", index.name);
            settings.put("creation_date", String.valueOf(index.created));
            settings.put("uuid", index.uuid);
        }
        return out;
    }

    ObjectNode mappings(String expression) {
        ObjectNode out = JSON.createObjectNode();
        for (Index index : resolve(expression)) {
            out.putObject(index.name).set("mappings", mappingOf(index));
        }
        return out;
    }

    ObjectNode putMapping(String expression, JsonNode body) {
        for (Index index : resolve(expression)) {
            if (body.path("properties").isObject()) {
                // Existing properties are overwritten, so a field's type can change here; a real
                // cluster refuses to change the type of a mapped field with a 400 error.
                index.properties.setAll((ObjectNode) body.get("properties").deepCopy());
            }
        }
        return JSON.createObjectNode().put("acknowledged", true);
    }

    private static ObjectNode mappingOf(Index index) {
        ObjectNode mapping = JSON.createObjectNode();
        if (!index.properties.isEmpty()) {
            mapping.set("properties", index.properties.deepCopy());
        }
        return mapping;
    }

    ObjectNode refresh(String expression) {
        int shards = resolve(expression).stream().mapToInt(i -> i.shards).sum();
        // Total and successful both count primaries only; a real cluster's total also counts
        // replica copies, which stay unassigned on one node.
        return shardsNode(JSON.createObjectNode(), shards);
    }

    static ObjectNode shardsNode(ObjectNode into, int total) {
        into.putObject("_shards").put("total", total).put("successful", total).put("skipped", 0).put("failed", 0);
        return into;
    }

    // ---- documents ----

    /**
     * Indexes one document. opType "create" refuses an existing id. Unmapped fields are mapped
     * the way a cluster maps them on first sight; a value that does not fit a numeric or boolean
     * mapping is refused.
     */
    ObjectNode indexDoc(Index index, String id, JsonNode source, String opType) {
        if (source == null || !source.isObject()) {
            throw new ApiException(400, "document_parsing_exception", "the document must be a JSON object");
        }
        checkTypes(index.properties, (ObjectNode) source, "");
        String docId = id != null ? id : generateId(index);
        Doc doc = index.docs.get(docId);
        if (doc != null && "create".equals(opType)) {
            throw new ApiException(409, "version_conflict_engine_exception",
                    "[" + docId + "]: version conflict, document already exists");
        }
        boolean created = doc == null;
        if (created) {
            doc = new Doc(docId);
            index.docs.put(docId, doc);
        }
        doc.source = (ObjectNode) source.deepCopy();
        doc.version++;
        // One counter serves the whole index, while a real cluster numbers operations per shard,
        // so the two agree only for one-shard indices.
        doc.seqNo = index.seqNo++;
        dynamicMap(index.properties, doc.source);
        return writeResult(index, doc, created ? "created" : "updated");
    }

    ObjectNode deleteDoc(Index index, String id) {
        Doc doc = index.docs.remove(id);
        if (doc == null) {
            ObjectNode r = JSON.createObjectNode().put("_index", index.name).put("_id", id).put("_version", 1)
                    .put("result", "not_found");
            return shardsNode(r, 1);
        }
        // The delete keeps the document's old sequence number and leaves the index counter alone,
        // unlike a real cluster, which gives the delete its own sequence number.
        doc.version++;
        return writeResult(index, doc, "deleted");
    }

    private static ObjectNode writeResult(Index index, Doc doc, String result) {
        ObjectNode r = JSON.createObjectNode().put("_index", index.name).put("_id", doc.id)
                .put("_version", doc.version).put("result", result);
        ((ObjectNode) shardsNode(r, 1 + index.replicas).get("_shards")).put("successful", 1);
        r.put("_seq_no", doc.seqNo).put("_primary_term", 1);
        return r;
    }

    private static String generateId(Index index) {
        String base = UUID.randomUUID().toString().replace("-", "");
        // The id is 12 hex digits of a random UUID followed by a base-36 per-index counter
        // (counter 35 adds "z"), not the 20-character URL-safe Base64 ids a real cluster makes.
        return base.substring(0, 12) + Long.toString(index.nextId++, 36);
    }

    ObjectNode getDoc(Index index, String id) {
        Doc doc = index.docs.get(id);
        ObjectNode r = JSON.createObjectNode().put("_index", index.name).put("_id", id);
        if (doc == null) {
            return r.put("found", false);
        }
        r.put("_version", doc.version).put("_seq_no", doc.seqNo).put("_primary_term", 1).put("found", true);
        r.set("_source", doc.source.deepCopy());
        return r;
    }

    /**
     * The NDJSON bulk body: index/create/delete action lines, each but delete followed by its
     * document (update takes {"doc": ...}). Items answer in request order; a failed item sets
     * "errors" and carries its error, the others go through.
     */
    ObjectNode bulk(String defaultIndex, String body) {
        long start = System.nanoTime();
        ObjectNode out = JSON.createObjectNode();
        ArrayNode items = JSON.createArrayNode();
        boolean errors = false;
        // A missing final newline is accepted here, though a real cluster refuses a bulk body that
        // does not end with one.
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isBlank()) {
                continue;
            }
            JsonNode action = parse(lines[i]);
            String op = action.fieldNames().hasNext() ? action.fieldNames().next() : "";
            JsonNode meta = action.path(op);
            String indexName = meta.path("_index").asText(defaultIndex);
            String id = meta.hasNonNull("_id") ? meta.get("_id").asText() : null;
            JsonNode doc = null;
            if (!"delete".equals(op)) {
                i++;
                doc = i < lines.length ? parse(lines[i]) : null;
            }
            ObjectNode item;
            try {
                if (indexName == null) {
                    throw new ApiException(400, "action_request_validation_exception", "index is missing");
                }
                Index index = indices.get(indexName);
                if (index == null) {
                    if ("delete".equals(op) || "update".equals(op)) {
                        throw notFound(indexName);
                    }
                    createIndex(indexName, null);
                    index = indices.get(indexName);
                }
                switch (op) {
                    case "index", "create" -> {
                        item = indexDoc(index, id, doc, op);
                        item.put("status", "created".equals(item.get("result").asText()) ? 201 : 200);
                    }
                    case "delete" -> {
                        item = deleteDoc(index, id);
                        item.put("status", "not_found".equals(item.get("result").asText()) ? 404 : 200);
                    }
                    case "update" -> {
                        Doc existing = index.docs.get(id);
                        if (existing == null) {
                            throw new ApiException(404, "document_missing_exception", "[" + id + "]: document missing");
                        }
                        ObjectNode merged = existing.source.deepCopy();
                        // Top-level fields are replaced whole, while a real cluster merges nested
                        // objects field by field; upsert, script and the "noop" result for an
                        // unchanged document are not supported here.
                        merged.setAll((ObjectNode) doc.path("doc"));
                        item = indexDoc(index, id, merged, "index");
                        item.put("status", 200);
                    }
                    default -> throw new ApiException(400, "illegal_argument_exception", "Malformed action/metadata line");
                }
            } catch (ApiException e) {
                errors = true;
                item = JSON.createObjectNode().put("_index", indexName).put("_id", id).put("status", e.status);
                item.putObject("error").put("type", e.type).put("reason", e.getMessage());
            }
            items.addObject().set(op, item);
        }
        out.put("errors", errors);
        out.put("took", (System.nanoTime() - start) / 1_000_000);
        out.set("items", items);
        return out;
    }

    static JsonNode parse(String text) {
        try {
            return JSON.readTree(text);
        } catch (IOException e) {
            throw new ApiException(400, "x_content_parse_exception", "Failed to parse JSON: " + e.getMessage());
        }
    }

    // ---- mappings and field access ----

    private static void checkTypes(ObjectNode properties, ObjectNode source, String prefix) {
        for (Map.Entry<String, JsonNode> e : source.properties()) {
            JsonNode mapping = properties.path(e.getKey());
            String type = mapping.path("type").asText("");
            List<JsonNode> values = new ArrayList<>();
            if (e.getValue().isArray()) {
                e.getValue().forEach(values::add);
            } else {
                values.add(e.getValue());
            }
            for (JsonNode v : values) {
                if (v.isNull()) {
                    continue;
                }
                boolean ok = switch (type) {
                    // Integer types take only whole numbers and are never range-checked, so 300
                    // passes as a byte; a real cluster truncates values like 5.5 by default and
                    // refuses out-of-range values.
                    case "long", "integer", "short", "byte" -> v.isIntegralNumber() || v.asText().trim().matches("-?\\d+");
                    case "double", "float", "half_float", "scaled_float" -> v.isNumber() || isDouble(v.asText());
                    case "boolean" -> v.isBoolean() || v.asText().matches("true|false");
                    default -> true;
                };
                if (!ok) {
                    throw new ApiException(400, "document_parsing_exception", "[1:1] failed to parse field ["
                            + prefix + e.getKey() + "] of type [" + type + "] in document. Preview of field's value: '"
                            + v.asText() + "'");
                }
                if (v.isObject() && mapping.path("properties").isObject()) {
                    checkTypes((ObjectNode) mapping.get("properties"), (ObjectNode) v, prefix + e.getKey() + ".");
                }
            }
        }
    }

    private static boolean isDouble(String s) {
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Maps unmapped fields: strings as text with a keyword sub-field, numbers, booleans, objects. */
    private static void dynamicMap(ObjectNode properties, ObjectNode source) {
        source.properties().forEach(e -> {
            JsonNode v = e.getValue();
            // Only the first array element decides the mapping here, whereas a real cluster maps
            // every element.
            while (v.isArray() && !v.isEmpty()) {
                v = v.get(0);
            }
            ObjectNode existing = properties.has(e.getKey()) ? (ObjectNode) properties.get(e.getKey()) : null;
            if (existing != null) {
                if (v.isObject() && (existing.has("properties") || !existing.has("type"))) {
                    if (!existing.has("properties")) {
                        existing.putObject("properties");
                    }
                    dynamicMap((ObjectNode) existing.get("properties"), (ObjectNode) v);
                }
                return;
            }
            // Strings always become text here; with default date detection, a real cluster maps a
            // string such as "2015-01-01" as a date.
            if (v.isTextual()) {
                ObjectNode m = properties.putObject(e.getKey()).put("type", "text");
                m.putObject("fields").putObject("keyword").put("type", "keyword").put("ignore_above", 256);
            } else if (v.isIntegralNumber()) {
                properties.putObject(e.getKey()).put("type", "long");
            } else if (v.isNumber()) {
                properties.putObject(e.getKey()).put("type", "float");
            } else if (v.isBoolean()) {
                properties.putObject(e.getKey()).put("type", "boolean");
            } else if (v.isObject()) {
                dynamicMap(properties.putObject(e.getKey()).putObject("properties"), (ObjectNode) v);
            }
        });
    }

    /** The mapped type of a dotted field path, looking into sub-fields ("name.keyword"); null if unmapped. */
    static String fieldType(Index index, String path) {
        JsonNode props = index.properties;
        JsonNode mapping = null;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            if (mapping != null && mapping.path("fields").has(parts[i]) && i == parts.length - 1) {
                return mapping.path("fields").path(parts[i]).path("type").asText(null);
            }
            mapping = props.get(parts[i]);
            if (mapping == null) {
                return null;
            }
            props = mapping.path("properties");
        }
        return mapping.path("type").asText(mapping.has("properties") ? "object" : null);
    }

    /**
     * The values a document holds under a dotted path, arrays flattened; for a sub-field
     * ("name.keyword") the parent's values.
     */
    static List<JsonNode> values(Index index, ObjectNode source, String path) {
        List<JsonNode> out = new ArrayList<>();
        collect(source, path.split("\\."), 0, out);
        if (out.isEmpty() && path.contains(".")) {
            String parent = path.substring(0, path.lastIndexOf('.'));
            String type = fieldType(index, path);
            if (type != null && fieldType(index, parent) != null && !"object".equals(fieldType(index, parent))) {
                collect(source, parent.split("\\."), 0, out);
            }
        }
        return out;
    }

    private static void collect(JsonNode node, String[] parts, int at, List<JsonNode> out) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return;
        }
        if (node.isArray()) {
            node.forEach(n -> collect(n, parts, at, out));
            return;
        }
        if (at == parts.length) {
            out.add(node);
            return;
        }
        if (node.isObject()) {
            collect(node.get(parts[at]), parts, at + 1, out);
        }
    }

    // ---- cluster views ----

    ObjectNode health(String level, String expression) {
        List<Index> selected = expression == null ? new ArrayList<>(indices.values()) : resolve(expression);
        ObjectNode h = JSON.createObjectNode().put("cluster_name", NAME);
        int primaries = selected.stream().mapToInt(i -> i.shards).sum();
        int unassigned = selected.stream().mapToInt(i -> i.shards * i.replicas).sum();
        h.put("status", unassigned > 0 ? "yellow" : "green").put("timed_out", false)
                .put("number_of_nodes", 1).put("number_of_data_nodes", 1)
                .put("active_primary_shards", primaries).put("active_shards", primaries)
                .put("relocating_shards", 0).put("initializing_shards", 0).put("unassigned_shards", unassigned)
                .put("unassigned_primary_shards", 0)
                .put("delayed_unassigned_shards", 0).put("number_of_pending_tasks", 0)
                .put("number_of_in_flight_fetch", 0).put("task_max_waiting_in_queue_millis", 0)
                .put("active_shards_percent_as_number", primaries + unassigned == 0 ? 100.0
                        : 100.0 * primaries / (primaries + unassigned));
        if ("indices".equals(level) || "shards".equals(level)) {
            ObjectNode all = h.putObject("indices");
            for (Index i : selected) {
                ObjectNode n = all.putObject(i.name).put("status", i.health())
                        .put("number_of_shards", i.shards).put("number_of_replicas", i.replicas)
                        .put("active_primary_shards", i.shards).put("active_shards", i.shards)
                        .put("relocating_shards", 0).put("initializing_shards", 0)
                        .put("unassigned_shards", i.shards * i.replicas).put("unassigned_primary_shards", 0);
                if ("shards".equals(level)) {
                    ObjectNode shards = n.putObject("shards");
                    for (int s = 0; s < i.shards; s++) {
                        shards.putObject(String.valueOf(s)).put("status", i.health()).put("primary_active", true)
                                .put("active_shards", 1).put("relocating_shards", 0).put("initializing_shards", 0)
                                .put("unassigned_shards", i.replicas).put("unassigned_primary_shards", 0);
                    }
                }
            }
        }
        return h;
    }

    /** _cat/indices rows; string values, as the cat API gives them. */
    List<Map<String, String>> catIndices(String expression) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Index i : expression == null ? new ArrayList<>(indices.values()) : resolve(expression)) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("health", i.health());
            row.put("status", "open");
            row.put("index", i.name);
            row.put("uuid", i.uuid);
            row.put("pri", String.valueOf(i.shards));
            row.put("rep", String.valueOf(i.replicas));
            row.put("docs.count", String.valueOf(i.docs.size()));
            // Deleted documents are always 0, and the sizes are the length of each source's JSON
            // text, not the bytes a real cluster stores.
            row.put("docs.deleted", "0");
            long bytes = i.docs.values().stream().mapToLong(d -> d.source.toString().length()).sum();
            row.put("store.size", bytes + "b");
            row.put("pri.store.size", bytes + "b");
            rows.add(row);
        }
        return rows;
    }

    static String write(JsonNode node) {
        try {
            return JSON.writeValueAsString(node);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
