// Stand-in query evaluation for the search-cluster stand-in: the query, sort, rescore and aggregation forms the callers send.
package project.stub.searchcluster;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import project.stub.searchcluster.Cluster.ApiException;
import project.stub.searchcluster.Cluster.Doc;
import project.stub.searchcluster.Cluster.Index;

/**
 * Evaluates search bodies over the in-memory documents: bool, match, term(s), range, wildcard,
 * prefix, query_string, exists, ids, constant_score and function_score queries; field sorts;
 * query rescoring; terms and composite aggregations; explanations in the cluster's layout.
 */
final class QueryEngine {

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    /** Keys of a function_score function that are not the function itself. */
    private static final Set<String> FUNCTION_SCORE_KEYS = Set.of("filter", "weight");

    /** A matched query: its score and how it came about. */
    record Scored(double score, ObjectNode explanation) {
    }

    private record Hit(Index index, Doc doc, double score, ObjectNode explanation, List<JsonNode> sort) {
    }

    private final Cluster cluster;
    private final MatchPlugin plugin;

    QueryEngine(Cluster cluster, MatchPlugin plugin) {
        this.cluster = cluster;
        this.plugin = plugin;
    }

    static ObjectNode explanation(double value, String description, ObjectNode... details) {
        ObjectNode e = NODES.objectNode().put("value", (float) value).put("description", description);
        ArrayNode d = e.putArray("details");
        for (ObjectNode n : details) {
            d.add(n);
        }
        return e;
    }

    // ---- search, count, delete by query ----

    ObjectNode search(String expression, JsonNode body, Map<String, String> params) {
        long start = System.nanoTime();
        List<Index> targets = cluster.resolve(expression == null ? "_all" : expression);
        JsonNode query = body.has("query") ? body.get("query") : null;
        List<Hit> hits = new ArrayList<>();
        for (Index index : targets) {
            for (Doc doc : index.docs.values()) {
                Scored s = query == null ? new Scored(1.0, explanation(1.0, "*:*")) : eval(query, index, doc);
                if (s != null) {
                    hits.add(new Hit(index, doc, s.score(), s.explanation(), null));
                }
            }
        }
        JsonNode sort = body.get("sort");
        boolean byScore = sort == null || isScoreSort(sort);
        if (byScore) {
            hits.sort(Comparator.comparingDouble((Hit h) -> -h.score()));
            JsonNode rescore = body.get("rescore");
            if (rescore != null) {
                for (JsonNode r : rescore.isArray() ? rescore : NODES.arrayNode().add(rescore)) {
                    hits = rescore(hits, r);
                }
            }
        } else {
            hits = sortByFields(hits, sort);
        }
        int from = intParam(params, "from", body.path("from").asInt(0));
        int size = intParam(params, "size", body.path("size").asInt(10));
        boolean explain = body.path("explain").asBoolean(false) || "true".equals(params.get("explain"));
        // Only a boolean "_source" has an effect here. An object or array of include and exclude
        // patterns still returns the whole source in this stub, while the real engine would filter
        // the returned fields.
        boolean withSource = !body.path("_source").isBoolean() || body.get("_source").asBoolean();

        ObjectNode out = NODES.objectNode();
        out.put("took", (System.nanoTime() - start) / 1_000_000).put("timed_out", false);
        int shards = targets.stream().mapToInt(i -> i.shards).sum();
        Cluster.shardsNode(out, shards);
        ObjectNode hitsNode = out.putObject("hits");
        // Every matching hit is counted and the relation is always "eq" in this stub, whereas a
        // real cluster by default counts exactly only up to 10,000 hits and above that reports
        // "gte".
        hitsNode.putObject("total").put("value", hits.size()).put("relation", "eq");
        if (hits.isEmpty() || !byScore) {
            hitsNode.putNull("max_score");
        } else {
            hitsNode.put("max_score", (float) hits.stream().mapToDouble(Hit::score).max().orElse(0));
        }
        ArrayNode list = hitsNode.putArray("hits");
        for (int i = from; i < Math.min(hits.size(), from + Math.max(size, 0)); i++) {
            Hit h = hits.get(i);
            ObjectNode hit = list.addObject().put("_index", h.index().name).put("_id", h.doc().id);
            if (byScore) {
                hit.put("_score", (float) h.score());
            } else {
                hit.putNull("_score");
            }
            if (withSource) {
                hit.set("_source", h.doc().source.deepCopy());
            }
            if (h.sort() != null) {
                hit.putArray("sort").addAll(h.sort());
            }
            if (explain) {
                hit.put("_shard", "[" + h.index().name + "][0]").put("_node", Cluster.NODE);
                hit.set("_explanation", h.explanation());
            }
        }
        JsonNode aggs = body.has("aggregations") ? body.get("aggregations") : body.get("aggs");
        if (aggs != null && aggs.isObject()) {
            out.set("aggregations", aggregate(aggs, hits, "true".equals(params.get("typed_keys"))));
        }
        return out;
    }

    long count(String expression, JsonNode body) {
        JsonNode query = body != null && body.has("query") ? body.get("query") : null;
        long n = 0;
        for (Index index : cluster.resolve(expression == null ? "_all" : expression)) {
            for (Doc doc : index.docs.values()) {
                if (query == null || eval(query, index, doc) != null) {
                    n++;
                }
            }
        }
        return n;
    }

    ObjectNode deleteByQuery(String expression, JsonNode body) {
        long start = System.nanoTime();
        JsonNode query = body.get("query");
        if (query == null) {
            throw new ApiException(400, "action_request_validation_exception", "query is missing");
        }
        int deleted = 0;
        for (Index index : cluster.resolve(expression)) {
            Iterator<Doc> it = index.docs.values().iterator();
            while (it.hasNext()) {
                if (eval(query, index, it.next()) != null) {
                    it.remove();
                    deleted++;
                }
            }
        }
        ObjectNode out = NODES.objectNode().put("took", (System.nanoTime() - start) / 1_000_000).put("timed_out", false)
                .put("total", deleted).put("deleted", deleted).put("batches", deleted == 0 ? 0 : 1)
                .put("version_conflicts", 0).put("noops", 0);
        out.putObject("retries").put("bulk", 0).put("search", 0);
        out.put("throttled_millis", 0).put("requests_per_second", -1.0).put("throttled_until_millis", 0);
        out.putArray("failures");
        return out;
    }

    private static int intParam(Map<String, String> params, String name, int dflt) {
        String v = params.get(name);
        return v == null ? dflt : Integer.parseInt(v);
    }

    // ---- rescore and sort ----

    private List<Hit> rescore(List<Hit> hits, JsonNode r) {
        int window = r.path("window_size").asInt(10);
        JsonNode q = r.path("query");
        double queryWeight = q.path("query_weight").asDouble(1.0);
        double rescoreWeight = q.path("rescore_query_weight").asDouble(1.0);
        String mode = q.path("score_mode").asText("total");
        JsonNode rescoreQuery = q.get("rescore_query");
        if (rescoreQuery == null) {
            throw new ApiException(400, "parsing_exception", "rescore_query is missing");
        }
        List<Hit> top = new ArrayList<>();
        for (int i = 0; i < Math.min(window, hits.size()); i++) {
            Hit h = hits.get(i);
            Scored s = eval(rescoreQuery, h.index(), h.doc());
            ObjectNode primary = explanation(h.score() * queryWeight, "product of:", h.explanation(),
                    explanation(queryWeight, "primaryWeight"));
            if (s == null) {
                top.add(new Hit(h.index(), h.doc(), h.score() * queryWeight, primary, null));
                continue;
            }
            double secondaryValue = s.score() * rescoreWeight;
            ObjectNode secondary = explanation(secondaryValue, "product of:", s.explanation(),
                    explanation(rescoreWeight, "secondaryWeight"));
            double first = h.score() * queryWeight;
            double combined = switch (mode) {
                case "multiply" -> first * secondaryValue;
                case "avg" -> (first + secondaryValue) / 2;
                case "max" -> Math.max(first, secondaryValue);
                case "min" -> Math.min(first, secondaryValue);
                default -> first + secondaryValue;
            };
            String how = "total".equals(mode) ? "sum of:" : mode + " of:";
            top.add(new Hit(h.index(), h.doc(), combined, explanation(combined, how, primary, secondary), null));
        }
        top.sort(Comparator.comparingDouble((Hit h) -> -h.score()));
        List<Hit> out = new ArrayList<>(top);
        out.addAll(hits.subList(top.size(), hits.size()));
        return out;
    }

    private static boolean isScoreSort(JsonNode sort) {
        JsonNode first = sort.isArray() ? sort.get(0) : sort;
        if (first == null) {
            return true;
        }
        String field = first.isTextual() ? first.asText() : first.fieldNames().hasNext() ? first.fieldNames().next() : "";
        return "_score".equals(field) && (!sort.isArray() || sort.size() == 1);
    }

    private List<Hit> sortByFields(List<Hit> hits, JsonNode sort) {
        List<String> fields = new ArrayList<>();
        List<Boolean> descending = new ArrayList<>();
        for (JsonNode s : sort.isArray() ? sort : NODES.arrayNode().add(sort)) {
            if (s.isTextual()) {
                fields.add(s.asText());
                descending.add("_score".equals(s.asText()));
            } else {
                String f = s.fieldNames().next();
                JsonNode spec = s.get(f);
                String order = spec.isTextual() ? spec.asText() : spec.path("order").asText("_score".equals(f) ? "desc" : "asc");
                fields.add(f);
                descending.add("desc".equalsIgnoreCase(order));
            }
        }
        List<Hit> keyed = new ArrayList<>();
        for (Hit h : hits) {
            List<JsonNode> keys = new ArrayList<>();
            for (String f : fields) {
                if ("_score".equals(f)) {
                    keys.add(NODES.numberNode((float) h.score()));
                } else {
                    List<JsonNode> vals = Cluster.values(h.index(), h.doc().source, f);
                    // A multi-valued field always sorts on its smallest value in this stub. The
                    // real engine by default uses the smallest value for ascending order and the
                    // largest for descending order.
                    keys.add(vals.isEmpty() ? NODES.nullNode() : vals.stream().min(QueryEngine::compareValues).get());
                }
            }
            keyed.add(new Hit(h.index(), h.doc(), h.score(), h.explanation(), keys));
        }
        keyed.sort((a, b) -> {
            for (int i = 0; i < fields.size(); i++) {
                JsonNode x = a.sort().get(i);
                JsonNode y = b.sort().get(i);
                if (x.isNull() != y.isNull()) {
                    return x.isNull() ? 1 : -1;
                }
                int c = compareValues(x, y);
                if (c != 0) {
                    return descending.get(i) ? -c : c;
                }
            }
            return 0;
        });
        return keyed;
    }

    static int compareValues(JsonNode a, JsonNode b) {
        if (a.isNumber() && b.isNumber()) {
            return a.decimalValue().compareTo(b.decimalValue());
        }
        return a.asText().compareTo(b.asText());
    }

    // ---- queries ----

    /** The score of a document for a query, or null when it does not match. */
    Scored eval(JsonNode query, Index index, Doc doc) {
        if (query == null || !query.isObject() || query.isEmpty()) {
            throw new ApiException(400, "parsing_exception", "query malformed, empty clause found");
        }
        String type = query.fieldNames().next();
        JsonNode spec = query.get(type);
        double boost = spec.path("boost").asDouble(1.0);
        Scored s = switch (type) {
            case "match_all" -> new Scored(1.0, explanation(1.0, "*:*"));
            case "match_none" -> null;
            case "bool" -> bool(spec, index, doc);
            case "term" -> fieldQuery(spec, index, doc, "term");
            case "terms" -> terms(spec, index, doc);
            // match_phrase is evaluated exactly like match in this stub, so token order and
            // adjacency are ignored. The real engine only matches when the query tokens appear
            // consecutively and in order.
            case "match", "match_phrase" -> fieldQuery(spec, index, doc, "match");
            case "range" -> fieldQuery(spec, index, doc, "range");
            case "wildcard" -> fieldQuery(spec, index, doc, "wildcard");
            case "prefix" -> fieldQuery(spec, index, doc, "prefix");
            case "exists" -> Cluster.values(index, doc.source, spec.path("field").asText()).isEmpty() ? null
                    : new Scored(1.0, explanation(1.0, "exists " + spec.path("field").asText()));
            case "ids" -> contains(spec.path("values"), doc.id) ? new Scored(1.0, explanation(1.0, "_id")) : null;
            case "query_string" -> queryString(spec, index, doc);
            case "constant_score" -> eval(spec.get("filter"), index, doc) == null ? null
                    : new Scored(1.0, explanation(1.0, "constant score"));
            case "function_score" -> functionScore(spec, index, doc);
            default -> throw new ApiException(400, "parsing_exception", "unknown query [" + type + "]");
        };
        if (s == null || boost == 1.0 || "function_score".equals(type)) {
            return s;
        }
        return new Scored(s.score() * boost, explanation(s.score() * boost, "product of:", s.explanation(),
                explanation(boost, "boost")));
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode v : array) {
            if (v.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private Scored bool(JsonNode spec, Index index, Doc doc) {
        List<ObjectNode> details = new ArrayList<>();
        double score = 0;
        for (JsonNode q : clauses(spec.get("must"))) {
            Scored s = eval(q, index, doc);
            if (s == null) {
                return null;
            }
            score += s.score();
            details.add(s.explanation());
        }
        for (JsonNode q : clauses(spec.get("filter"))) {
            if (eval(q, index, doc) == null) {
                return null;
            }
        }
        for (JsonNode q : clauses(spec.get("must_not"))) {
            if (eval(q, index, doc) != null) {
                return null;
            }
        }
        List<JsonNode> should = clauses(spec.get("should"));
        int matched = 0;
        for (JsonNode q : should) {
            Scored s = eval(q, index, doc);
            if (s != null) {
                matched++;
                score += s.score();
                details.add(s.explanation());
            }
        }
        int required = minimumShouldMatch(spec.get("minimum_should_match"), should.size(),
                clauses(spec.get("must")).isEmpty() && clauses(spec.get("filter")).isEmpty() ? 1 : 0);
        if (!should.isEmpty() && matched < required) {
            return null;
        }
        if (details.isEmpty() && clauses(spec.get("must")).isEmpty() && should.isEmpty()
                && clauses(spec.get("filter")).isEmpty()) {
            return new Scored(1.0, explanation(1.0, "*:*"));
        }
        return new Scored(score, explanation(score, "sum of:", details.toArray(new ObjectNode[0])));
    }

    private static int minimumShouldMatch(JsonNode value, int shouldCount, int dflt) {
        if (value == null || value.isNull()) {
            return dflt;
        }
        // Only a plain integer or a percentage is accepted in this stub. The real engine also
        // parses conditional forms such as "3<90%", which here fail in Integer.parseInt.
        String v = value.asText().trim();
        if (v.endsWith("%")) {
            int pct = Integer.parseInt(v.substring(0, v.length() - 1));
            int n = (int) Math.floor(shouldCount * Math.abs(pct) / 100.0);
            return pct < 0 ? shouldCount - n : n;
        }
        int n = Integer.parseInt(v);
        return n < 0 ? Math.max(0, shouldCount + n) : n;
    }

    private static List<JsonNode> clauses(JsonNode node) {
        List<JsonNode> out = new ArrayList<>();
        if (node == null || node.isNull()) {
            return out;
        }
        if (node.isArray()) {
            node.forEach(out::add);
        } else {
            out.add(node);
        }
        return out;
    }

    private Scored terms(JsonNode spec, Index index, Doc doc) {
        Iterator<String> names = spec.fieldNames();
        while (names.hasNext()) {
            String field = names.next();
            if ("boost".equals(field)) {
                continue;
            }
            for (JsonNode t : spec.get(field)) {
                Scored s = termMatch(field, t, false, index, doc);
                if (s != null) {
                    return new Scored(1.0, explanation(1.0, field + " in terms"));
                }
            }
        }
        return null;
    }

    /** term, match, range, wildcard and prefix: one field, either {"f": v} or {"f": {...}}. */
    private Scored fieldQuery(JsonNode spec, Index index, Doc doc, String kind) {
        Iterator<String> names = spec.fieldNames();
        String field = null;
        while (names.hasNext()) {
            String n = names.next();
            if (!"boost".equals(n) && !"_name".equals(n)) {
                // When several field names are given, the last one silently wins in this stub. The
                // real engine rejects a term, match, range, wildcard or prefix query that names
                // more than one field.
                field = n;
            }
        }
        if (field == null) {
            throw new ApiException(400, "parsing_exception", "[" + kind + "] query doesn't support multiple fields");
        }
        JsonNode v = spec.get(field);
        return switch (kind) {
            case "term" -> termMatch(field, v.isObject() ? v.get("value") : v,
                    v.path("case_insensitive").asBoolean(false), index, doc);
            case "match" -> match(field, v.isObject() ? v.path("query") : v, index, doc);
            case "range" -> range(field, v, index, doc);
            case "wildcard" -> patternMatch(field, wildcardRegex(v.isObject()
                            ? (v.has("value") ? v.get("value") : v.get("wildcard")).asText() : v.asText()),
                    v.path("case_insensitive").asBoolean(false), index, doc);
            default -> patternMatch(field, Pattern.quote(v.isObject() ? v.path("value").asText() : v.asText()) + ".*",
                    v.path("case_insensitive").asBoolean(false), index, doc);
        };
    }

    private Scored termMatch(String field, JsonNode term, boolean caseInsensitive, Index index, Doc doc) {
        if (term == null) {
            throw new ApiException(400, "parsing_exception", "[term] query malformed, no value");
        }
        String type = Cluster.fieldType(index, field);
        for (JsonNode v : Cluster.values(index, doc.source, field)) {
            boolean hit;
            if ("text".equals(type)) {
                hit = Similarity.tokens(v.asText()).contains(term.asText());
            } else if (v.isNumber() || isNumeric(type)) {
                hit = numericEquals(v, term);
            } else if (caseInsensitive) {
                hit = v.asText().equalsIgnoreCase(term.asText());
            } else {
                hit = v.asText().equals(term.asText());
            }
            if (hit) {
                return new Scored(1.0, explanation(1.0, "weight(" + field + ":" + term.asText() + ")"));
            }
        }
        return null;
    }

    private static boolean isNumeric(String type) {
        return type != null && Set.of("long", "integer", "short", "byte", "double", "float", "half_float",
                "scaled_float").contains(type);
    }

    private static boolean numericEquals(JsonNode v, JsonNode term) {
        try {
            return new BigDecimal(v.asText().trim()).compareTo(new BigDecimal(term.asText().trim())) == 0;
        } catch (NumberFormatException e) {
            return v.asText().equals(term.asText());
        }
    }

    /**
     * match: text fields score the share of query tokens found; keyword, number and boolean
     * fields need the whole value; name, date and address fields of the matching plugin are
     * scored by the plugin's similarity.
     */
    private Scored match(String field, JsonNode queryNode, Index index, Doc doc) {
        String text = queryNode.isTextual() ? queryNode.asText() : queryNode.toString();
        String type = Cluster.fieldType(index, field);
        double best = 0;
        for (JsonNode v : Cluster.values(index, doc.source, field)) {
            double s;
            if (type != null && type.startsWith("rni_")) {
                s = plugin.fieldMatch(type, text, v);
            } else if ("keyword".equals(type) || "boolean".equals(type)) {
                s = v.asText().equals(text) ? 1.0 : 0.0;
            } else if (isNumeric(type)) {
                s = numericEquals(v, queryNode) ? 1.0 : 0.0;
            } else {
                // The score here is the share of query tokens found, e.g. 2 of 4 gives 0.5, rather
                // than a relevance score computed from term statistics. Options such as operator,
                // fuzziness and analyzer are ignored in this stub.
                List<String> q = Similarity.tokens(text);
                List<String> d = Similarity.tokens(v.isTextual() ? v.asText() : v.toString());
                long found = q.stream().filter(d::contains).count();
                s = q.isEmpty() ? 0.0 : (double) found / q.size();
            }
            best = Math.max(best, s);
        }
        return best > 0 ? new Scored(best, explanation(best, "weight(" + field + ":" + text + ")")) : null;
    }

    private Scored range(String field, JsonNode spec, Index index, Doc doc) {
        for (JsonNode v : Cluster.values(index, doc.source, field)) {
            boolean ok = true;
            for (String op : List.of("gt", "gte", "lt", "lte", "from", "to")) {
                JsonNode bound = spec.get(op);
                if (bound == null || bound.isNull()) {
                    continue;
                }
                // Non-numeric bounds are compared as plain text in this stub. Date math such as
                // "now-1d", "format" and "time_zone" are not interpreted, whereas the real engine
                // resolves them before comparing.
                int c = v.isNumber() || bound.isNumber() ? compareNumeric(v, bound) : v.asText().compareTo(bound.asText());
                ok &= switch (op) {
                    case "gt" -> c > 0;
                    case "gte" -> c >= 0;
                    case "lt" -> c < 0;
                    case "lte" -> c <= 0;
                    case "from" -> spec.path("include_lower").asBoolean(true) ? c >= 0 : c > 0;
                    default -> spec.path("include_upper").asBoolean(true) ? c <= 0 : c < 0;
                };
            }
            if (ok) {
                return new Scored(1.0, explanation(1.0, field + " in range"));
            }
        }
        return null;
    }

    private static int compareNumeric(JsonNode a, JsonNode b) {
        try {
            return new BigDecimal(a.asText().trim()).compareTo(new BigDecimal(b.asText().trim()));
        } catch (NumberFormatException e) {
            return a.asText().compareTo(b.asText());
        }
    }

    /** "*" any run, "?" one character, "\x" the character x literally. */
    static String wildcardRegex(String pattern) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '*') {
                re.append(".*");
            } else if (c == '?') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return re.toString();
    }

    private Scored patternMatch(String field, String regex, boolean caseInsensitive, Index index, Doc doc) {
        Pattern p = Pattern.compile(regex, caseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        boolean text = "text".equals(Cluster.fieldType(index, field));
        for (JsonNode v : Cluster.values(index, doc.source, field)) {
            List<String> candidates = text ? Similarity.tokens(v.asText()) : List.of(v.asText());
            for (String c : candidates) {
                if (p.matcher(c).matches()) {
                    return new Scored(1.0, explanation(1.0, field + ":" + regex));
                }
            }
        }
        return null;
    }

    /**
     * query_string as the callers use it: one term with wildcards and backslash escapes, or a
     * /regular expression/, over the listed fields (boosts such as "^1.0" dropped).
     */
    private Scored queryString(JsonNode spec, Index index, Doc doc) {
        String q = spec.path("query").asText();
        String regex = q.length() > 1 && q.startsWith("/") && q.endsWith("/") ? q.substring(1, q.length() - 1)
                : wildcardRegex(q);
        List<String> fields = new ArrayList<>();
        spec.path("fields").forEach(f -> fields.add(f.asText().replaceAll("\\^.*$", "")));
        if (fields.isEmpty()) {
            fields.add(spec.path("default_field").asText("*"));
        }
        for (String f : fields) {
            if ("*".equals(f)) {
                for (Iterator<String> it = doc.source.fieldNames(); it.hasNext(); ) {
                    Scored s = patternMatch(it.next(), regex, true, index, doc);
                    if (s != null) {
                        return s;
                    }
                }
            } else {
                Scored s = patternMatch(f, regex, true, index, doc);
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * function_score with "weight" functions and the matching plugin's document score function
     * (rni_function; other function names are refused). The explanation follows the cluster's
     * layout: "function score, product of:" [query, "min of:" [function(s), maxBoost]].
     */
    private Scored functionScore(JsonNode spec, Index index, Doc doc) {
        Scored base = spec.has("query") ? eval(spec.get("query"), index, doc) : new Scored(1.0, explanation(1.0, "*:*"));
        if (base == null) {
            return null;
        }
        List<JsonNode> functions = new ArrayList<>();
        if (spec.has("functions")) {
            spec.get("functions").forEach(functions::add);
        } else {
            ObjectNode single = NODES.objectNode();
            spec.properties().forEach(e -> {
                if (!Set.of("query", "boost", "boost_mode", "score_mode", "max_boost", "min_score").contains(e.getKey())) {
                    single.set(e.getKey(), e.getValue());
                }
            });
            if (!single.isEmpty()) {
                functions.add(single);
            }
        }
        String scoreMode = spec.path("score_mode").asText("multiply");
        List<Double> scores = new ArrayList<>();
        List<ObjectNode> explained = new ArrayList<>();
        for (JsonNode f : functions) {
            if (f.has("filter") && eval(f.get("filter"), index, doc) == null) {
                continue;
            }
            double weight = f.path("weight").asDouble(1.0);
            double value = weight;
            ObjectNode e = explanation(weight, "weight");
            for (Map.Entry<String, JsonNode> fn : f.properties()) {
                if (!FUNCTION_SCORE_KEYS.contains(fn.getKey())) {
                    Scored s = plugin.docScore(fn.getKey(), fn.getValue(), index, doc);
                    value = s.score() * weight;
                    e = weight == 1.0 ? s.explanation() : explanation(value, "product of:", s.explanation(),
                            explanation(weight, "weight"));
                }
            }
            scores.add(value);
            explained.add(e);
        }
        double fnScore = scores.isEmpty() ? 1.0 : switch (scoreMode) {
            case "sum" -> scores.stream().mapToDouble(Double::doubleValue).sum();
            case "avg" -> scores.stream().mapToDouble(Double::doubleValue).average().orElse(1.0);
            case "max" -> scores.stream().mapToDouble(Double::doubleValue).max().orElse(1.0);
            case "min" -> scores.stream().mapToDouble(Double::doubleValue).min().orElse(1.0);
            case "first" -> scores.get(0);
            default -> scores.stream().mapToDouble(Double::doubleValue).reduce(1.0, (a, b) -> a * b);
        };
        double maxBoost = spec.path("max_boost").asDouble(Float.MAX_VALUE);
        double capped = Math.min(fnScore, maxBoost);
        ObjectNode fnExplanation = explained.size() == 1 ? explained.get(0)
                : explanation(fnScore, "function score, score mode [" + scoreMode + "]", explained.toArray(new ObjectNode[0]));
        ObjectNode minOf = explanation(capped, "min of:", fnExplanation, explanation(maxBoost, "maxBoost"));
        String boostMode = spec.path("boost_mode").asText("multiply");
        double combined = switch (boostMode) {
            case "replace" -> capped;
            case "sum" -> base.score() + capped;
            case "avg" -> (base.score() + capped) / 2;
            case "max" -> Math.max(base.score(), capped);
            case "min" -> Math.min(base.score(), capped);
            default -> base.score() * capped;
        };
        combined *= spec.path("boost").asDouble(1.0);
        if (spec.has("min_score") && combined < spec.get("min_score").asDouble()) {
            return null;
        }
        return new Scored(combined, explanation(combined, "function score, product of:", base.explanation(), minOf));
    }

    // ---- aggregations ----

    private ObjectNode aggregate(JsonNode aggs, List<Hit> hits, boolean typedKeys) {
        ObjectNode out = NODES.objectNode();
        aggs.properties().forEach(e -> {
            String name = e.getKey();
            JsonNode def = e.getValue();
            // Only the top-level definition is evaluated in this stub. Nested sub-aggregations
            // under "aggs" or "aggregations" are ignored, and the buckets carry no sub-results,
            // unlike the real engine.
            if (def.has("terms")) {
                ObjectNode result = terms(def.get("terms"), hits);
                String prefix = result.remove("_type").asText();
                out.set(typedKeys ? prefix + "#" + name : name, result);
            } else if (def.has("composite")) {
                out.set(typedKeys ? "composite#" + name : name, composite(def.get("composite"), hits));
            } else {
                String type = def.fieldNames().hasNext() ? def.fieldNames().next() : "?";
                throw new ApiException(400, "parsing_exception", "Unknown aggregation type [" + type + "]");
            }
        });
        return out;
    }

    private List<JsonNode> aggValues(Hit h, String field) {
        if ("text".equals(Cluster.fieldType(h.index(), field))) {
            throw new ApiException(400, "illegal_argument_exception", "Text fields are not optimised for operations "
                    + "that require per-document field data like aggregations and sorting, so these operations are "
                    + "disabled by default. Please use a keyword field instead. [" + field + "]");
        }
        return Cluster.values(h.index(), h.doc().source, field).stream().filter(v -> v.isValueNode() && !v.isNull())
                .distinct().toList();
    }

    private ObjectNode terms(JsonNode spec, List<Hit> hits) {
        String field = spec.path("field").asText();
        int size = spec.path("size").asInt(10);
        // Options of a real terms aggregation such as min_doc_count, missing, include and exclude
        // are not read in this stub, so every distinct value gets a bucket.
        Map<JsonNode, Integer> counts = new LinkedHashMap<>();
        for (Hit h : hits) {
            for (JsonNode v : aggValues(h, field)) {
                counts.merge(v, 1, Integer::sum);
            }
        }
        boolean integral = !counts.isEmpty() && counts.keySet().stream().allMatch(JsonNode::isIntegralNumber);
        boolean numeric = !counts.isEmpty() && counts.keySet().stream().allMatch(JsonNode::isNumber);
        List<Map.Entry<JsonNode, Integer>> entries = new ArrayList<>(counts.entrySet());
        JsonNode order = spec.get("order");
        String orderKey = order != null && order.isObject() && order.fieldNames().hasNext() ? order.fieldNames().next() : "_count";
        boolean asc = order != null && "asc".equals(order.path(orderKey).asText());
        Comparator<Map.Entry<JsonNode, Integer>> byKey = (a, b) -> compareValues(a.getKey(), b.getKey());
        Comparator<Map.Entry<JsonNode, Integer>> cmp = "_key".equals(orderKey) ? (asc ? byKey : byKey.reversed())
                : Comparator.<Map.Entry<JsonNode, Integer>>comparingInt(e -> asc ? e.getValue() : -e.getValue()).thenComparing(byKey);
        entries.sort(cmp);
        ObjectNode out = NODES.objectNode().put("_type", integral ? "lterms" : numeric ? "dterms" : "sterms");
        out.put("doc_count_error_upper_bound", 0);
        int other = 0;
        ArrayNode buckets = NODES.arrayNode();
        for (int i = 0; i < entries.size(); i++) {
            if (i < size) {
                ObjectNode b = buckets.addObject();
                b.set("key", entries.get(i).getKey());
                b.put("doc_count", entries.get(i).getValue());
            } else {
                other += entries.get(i).getValue();
            }
        }
        out.put("sum_other_doc_count", other);
        out.set("buckets", buckets);
        return out;
    }

    private ObjectNode composite(JsonNode spec, List<Hit> hits) {
        List<String> names = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        // Only terms sources are read in this stub. Histogram and date_histogram sources, and
        // missing_bucket, which the real engine supports, are not handled.
        for (JsonNode source : spec.path("sources")) {
            String name = source.fieldNames().next();
            JsonNode terms = source.get(name).path("terms");
            names.add(name);
            fields.add(terms.path("field").asText());
            desc.add("desc".equals(terms.path("order").asText("asc")));
        }
        Comparator<List<JsonNode>> cmp = (a, b) -> {
            for (int i = 0; i < a.size(); i++) {
                int c = compareValues(a.get(i), b.get(i));
                if (c != 0) {
                    return desc.get(i) ? -c : c;
                }
            }
            return 0;
        };
        Map<List<JsonNode>, Integer> counts = new TreeMap<>(cmp);
        for (Hit h : hits) {
            List<List<JsonNode>> keys = new ArrayList<>();
            keys.add(new ArrayList<>());
            for (String f : fields) {
                List<List<JsonNode>> next = new ArrayList<>();
                for (JsonNode v : aggValues(h, f)) {
                    for (List<JsonNode> k : keys) {
                        List<JsonNode> copy = new ArrayList<>(k);
                        copy.add(v);
                        next.add(copy);
                    }
                }
                keys = next;
            }
            for (List<JsonNode> k : keys) {
                counts.merge(k, 1, Integer::sum);
            }
        }
        List<JsonNode> after = null;
        if (spec.path("after").isObject()) {
            after = new ArrayList<>();
            for (String n : names) {
                after.add(spec.get("after").path(n));
            }
        }
        int size = spec.path("size").asInt(10);
        ObjectNode out = NODES.objectNode();
        ArrayNode buckets = NODES.arrayNode();
        ObjectNode lastKey = null;
        for (Map.Entry<List<JsonNode>, Integer> e : counts.entrySet()) {
            if (buckets.size() >= size) {
                break;
            }
            if (after != null && cmp.compare(e.getKey(), after) <= 0) {
                continue;
            }
            ObjectNode key = NODES.objectNode();
            for (int i = 0; i < names.size(); i++) {
                key.set(names.get(i), e.getKey().get(i));
            }
            buckets.addObject().<ObjectNode>set("key", key).put("doc_count", e.getValue());
            lastKey = key;
        }
        if (lastKey != null) {
            out.set("after_key", lastKey.deepCopy());
        }
        out.set("buckets", buckets);
        return out;
    }
}
