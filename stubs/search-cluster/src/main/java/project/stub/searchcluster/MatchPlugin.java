// Stand-in for the cluster's name/date/address matching plugin: its REST endpoints, document score function and stores.
package project.stub.searchcluster;

import com.basistech.util.NEConstants;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.PatternSyntaxException;
import project.stub.searchcluster.Cluster.ApiException;
import project.stub.searchcluster.Cluster.Doc;
import project.stub.searchcluster.Cluster.Index;
import project.stub.searchcluster.QueryEngine.Scored;
import project.stub.searchcluster.Similarity.TokenMatch;

/**
 * The matching plugin: rni_name / rni_date / rni_address field matching, the document score
 * function used in rescoring, pair and record comparison, and the parameter, token-override and
 * stop-word stores, kept as ordinary documents in the basis_params, basis_overrides and
 * basis_stopwords indices.
 *
 * <p>Name score: tokens are lower-cased and stripped of accents, prefix stop words are dropped
 * from the front and regex stop words removed; tokens are then paired best-first (equal 1.0,
 * declared override pair {@code overrideScore}, initial against a name starting with it
 * {@code initialScore}, otherwise edit-distance similarity if at least {@code tokenEditThreshold})
 * and the score is 2 x (sum of pair scores) / (all tokens), times
 * {@code entityTypeMismatchFactor} when both sides name different entity types. Dates and
 * addresses: see {@link Similarity}. A document score is the weighted mean of its field scores,
 * a missing field counting as its score-if-null.
 */
final class MatchPlugin {

    static final String PARAMS = "basis_params";
    static final String OVERRIDES = "basis_overrides";
    static final String STOPWORDS = "basis_stopwords";
    static final String VERSION = "1.0.0-stand-in";
    /** The score function name the client library writes into function_score. */
    static final String FUNCTION = "rni_function";

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final int ANY_ENTITY = -1;

    private final Cluster cluster;

    MatchPlugin(Cluster cluster) {
        this.cluster = cluster;
    }

    /** The parameters every profile starts from (the "any" profile of the settings). */
    static Map<String, Object> baseParameters() {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("enableDynamicConfigurationEndpoints", true);
        p.put("tokenEditThreshold", 0.6);
        p.put("initialScore", 0.7);
        p.put("overrideScore", 0.9);
        p.put("entityTypeMismatchFactor", 0.5);
        return p;
    }

    // ---- REST endpoints under /rni_plugin ----

    Http.Response handle(Http.Request req) {
        String op = req.segment(1);
        String sub = req.segment(2);
        String m = req.method();
        if (op == null) {
            throw new ApiException(400, "illegal_argument_exception", "no plugin endpoint given");
        }
        switch (op) {
            case "_get_version":
                return Http.Response.text(200, VERSION);
            case "_get_settings":
                return json(settings());
            case "_pair_match":
                requirePost(m, op);
                return json(pairMatch(req.param("type"), body(req)));
            case "_record_match":
                requirePost(m, op);
                return json(recordMatch(body(req)));
            case "_parameter_universe":
                if ("_create".equals(sub) || "_refresh".equals(sub)) {
                    return json(ensureIndex(PARAMS, sub));
                }
                if (sub == null) {
                    requirePost(m, op);
                    return json(putUniverse(body(req)));
                }
                if ("DELETE".equals(m)) {
                    return json(deleteUniverse(sub));
                }
                return json(getUniverse(sub));
            case "_overrides":
                if ("_create".equals(sub) || "_refresh".equals(sub)) {
                    return json(ensureIndex(OVERRIDES, sub));
                }
                requirePost(m, op);
                return json(putOverrides(body(req)));
            case "_stopwords":
                if ("_create".equals(sub) || "_refresh".equals(sub)) {
                    return json(ensureIndex(STOPWORDS, sub));
                }
                requirePost(m, op);
                return json(putStopwords(body(req)));
            default:
                throw new ApiException(400, "illegal_argument_exception", "unknown plugin endpoint [" + op + "]");
        }
    }

    private static void requirePost(String method, String op) {
        if (!"POST".equals(method) && !"PUT".equals(method)) {
            throw new ApiException(405, "method_not_allowed", "[" + op + "] takes POST, not " + method);
        }
    }

    private static JsonNode body(Http.Request req) {
        String text = req.bodyText();
        if (text.isBlank()) {
            throw new ApiException(400, "parse_exception", "request body is required");
        }
        return Cluster.parse(text);
    }

    private static Http.Response json(JsonNode node) {
        return Http.Response.json(200, Cluster.write(node));
    }

    /** _create makes the store index with its mapping; _refresh needs it to exist. */
    private ObjectNode ensureIndex(String name, String how) {
        if (!cluster.indices.containsKey(name)) {
            if ("_refresh".equals(how)) {
                throw Cluster.notFound(name);
            }
            ObjectNode body = NODES.objectNode();
            ObjectNode props = body.putObject("mappings").putObject("properties");
            for (String f : switch (name) {
                case PARAMS -> List.of("profile", "param_name", "param_value");
                case OVERRIDES -> List.of("token1", "token2", "lang1", "lang2", "type", "force");
                default -> List.of("stopword", "stopword_type", "lang");
            }) {
                props.putObject(f).put("type", "keyword");
            }
            if (!PARAMS.equals(name)) {
                props.putObject("entity_type").put("type", "integer");
            }
            body.putObject("settings").put("index.number_of_shards", 1).put("index.number_of_replicas", 0);
            cluster.createIndex(name, body);
        }
        return NODES.objectNode().put("acknowledged", true).put("index", name);
    }

    private Index store(String name) {
        ensureIndex(name, "_create");
        return cluster.get(name);
    }

    // ---- parameter universes ----

    /** Body {"profiles": [{"name": "universe/eng_spa_PERSON", "parameters": {...}}]}. */
    private ObjectNode putUniverse(JsonNode body) {
        Index params = store(PARAMS);
        int stored = 0;
        for (JsonNode profile : body.path("profiles")) {
            String name = profile.path("name").asText();
            if (name.isBlank()) {
                throw new ApiException(400, "illegal_argument_exception", "a profile needs a name");
            }
            for (Map.Entry<String, JsonNode> p : profile.path("parameters").properties()) {
                ObjectNode doc = NODES.objectNode().put("profile", name).put("param_name", p.getKey())
                        .put("param_value", valueText(p.getValue()));
                cluster.indexDoc(params, name + "|" + p.getKey(), doc, "index");
                stored++;
            }
        }
        return NODES.objectNode().put("acknowledged", true).put("stored", stored);
    }

    /** Values are kept as text: 0.5 as "0.5", true as "true", lists as "[a, b]". */
    private static String valueText(JsonNode v) {
        if (v.isArray()) {
            List<String> items = new ArrayList<>();
            v.forEach(i -> items.add(i.asText()));
            return "[" + String.join(", ", items) + "]";
        }
        return v.isValueNode() ? v.asText() : v.toString();
    }

    private List<Doc> universeDocs(String universe) {
        Index params = cluster.indices.get(PARAMS);
        List<Doc> out = new ArrayList<>();
        if (params != null) {
            for (Doc d : params.docs.values()) {
                if (d.source.path("profile").asText().startsWith(universe + "/")) {
                    out.add(d);
                }
            }
        }
        return out;
    }

    /** The universe's parameter documents, in the search-response form. */
    private ObjectNode getUniverse(String universe) {
        List<Doc> docs = universeDocs(universe);
        if (docs.isEmpty()) {
            throw new ApiException(404, "resource_not_found_exception", "parameter universe [" + universe + "] not found");
        }
        ObjectNode out = NODES.objectNode().put("took", 0).put("timed_out", false);
        Cluster.shardsNode(out, 1);
        ObjectNode hits = out.putObject("hits");
        hits.putObject("total").put("value", docs.size()).put("relation", "eq");
        hits.put("max_score", 1.0f);
        ArrayNode list = hits.putArray("hits");
        for (Doc d : docs) {
            list.addObject().put("_index", PARAMS).put("_id", d.id).put("_score", 1.0f).set("_source", d.source.deepCopy());
        }
        return out;
    }

    private ObjectNode deleteUniverse(String universe) {
        List<Doc> docs = universeDocs(universe);
        docs.forEach(d -> cluster.indices.get(PARAMS).docs.remove(d.id));
        return NODES.objectNode().put("acknowledged", true).put("deleted", docs.size());
    }

    private ObjectNode cachedSettings;
    private long cachedSettingsKey = Long.MIN_VALUE;

    /** Profile name to its parameters: "any" holds the base parameters, then every stored profile. */
    ObjectNode settings() {
        Index stored = cluster.indices.get(PARAMS);
        long key = stored == null ? -1 : stored.seqNo * 1_000_003L + stored.docs.size();
        if (cachedSettings == null || key != cachedSettingsKey) {
            cachedSettings = buildSettings();
            cachedSettingsKey = key;
        }
        return cachedSettings;
    }

    private ObjectNode buildSettings() {
        ObjectNode out = NODES.objectNode();
        ObjectNode any = out.putObject("any");
        baseParameters().forEach((k, v) -> any.set(k, Cluster.JSON.valueToTree(v)));
        Index params = cluster.indices.get(PARAMS);
        if (params != null) {
            for (Doc d : params.docs.values()) {
                String profile = d.source.path("profile").asText();
                ObjectNode group = out.has(profile) ? (ObjectNode) out.get(profile) : out.putObject(profile);
                group.set(d.source.path("param_name").asText(), parseValue(d.source.path("param_value").asText()));
            }
        }
        return out;
    }

    private static JsonNode parseValue(String s) {
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
            return NODES.booleanNode(Boolean.parseBoolean(s));
        }
        try {
            return s.matches("-?\\d+") ? NODES.numberNode(Long.parseLong(s)) : NODES.numberNode(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            return NODES.textNode(s);
        }
    }

    /**
     * The parameters in force: the base ones, overlaid by the profiles "any", "&lt;pair&gt;",
     * "any_&lt;TYPE&gt;", "&lt;pair&gt;_&lt;TYPE&gt;", first without and then with the universe
     * prefix, then by the request's own parameters.
     */
    Map<String, Double> parameters(String universe, String langPair, String entityType, JsonNode overrides) {
        Map<String, Double> out = new LinkedHashMap<>();
        baseParameters().forEach((k, v) -> {
            if (v instanceof Number n) {
                out.put(k, n.doubleValue());
            }
        });
        ObjectNode all = settings();
        List<String> names = new ArrayList<>(List.of("any"));
        if (langPair != null) {
            names.add(langPair);
        }
        if (entityType != null) {
            names.add("any_" + entityType);
            if (langPair != null) {
                names.add(langPair + "_" + entityType);
            }
        }
        List<String> prefixes = universe == null || universe.isBlank() || "default".equals(universe)
                ? List.of("") : List.of("", universe + "/");
        for (String prefix : prefixes) {
            for (String n : names) {
                overlay(out, all.get(prefix + n));
            }
        }
        overlay(out, overrides);
        return out;
    }

    private static void overlay(Map<String, Double> into, JsonNode group) {
        if (group == null || !group.isObject()) {
            return;
        }
        group.properties().forEach(e -> {
            JsonNode v = e.getValue().isTextual() ? parseValue(e.getValue().asText()) : e.getValue();
            if (v.isNumber()) {
                into.put(e.getKey(), v.asDouble());
            }
        });
    }

    // ---- stop words and token overrides ----

    /** Body {"lang", "stopword_type", "entity_type" (absent for all types), "stopwords": [...]}. */
    private ObjectNode putStopwords(JsonNode body) {
        Index index = store(STOPWORDS);
        String type = body.path("stopword_type").asText();
        if (!"prefixes".equals(type) && !"regexes".equals(type)) {
            throw new ApiException(400, "illegal_argument_exception", "stopword_type must be prefixes or regexes");
        }
        String lang = body.path("lang").asText();
        int entity = entityCode(body.path("entity_type"));
        int stored = 0;
        for (JsonNode w : body.path("stopwords")) {
            ObjectNode doc = NODES.objectNode().put("stopword", w.asText()).put("stopword_type", type)
                    .put("lang", lang).put("entity_type", entity);
            cluster.indexDoc(index, idOf(lang, type, String.valueOf(entity), w.asText()), doc, "index");
            stored++;
        }
        return NODES.objectNode().put("acknowledged", true).put("stored", stored);
    }

    /** Body {"lang1", "lang2", "entity_type", "token_pairs": [{"token1", "token2", "type", "force"}]}. */
    private ObjectNode putOverrides(JsonNode body) {
        Index index = store(OVERRIDES);
        String lang1 = body.path("lang1").asText();
        String lang2 = body.path("lang2").asText();
        int entity = entityCode(body.path("entity_type"));
        int stored = 0;
        for (JsonNode pair : body.path("token_pairs")) {
            String t1 = pair.path("token1").asText();
            String t2 = pair.path("token2").asText();
            if (t1.isBlank() || t2.isBlank()) {
                throw new ApiException(400, "illegal_argument_exception", "token1 and token2 are required");
            }
            ObjectNode doc = NODES.objectNode().put("token1", t1).put("lang1", lang1).put("token2", t2)
                    .put("lang2", lang2).put("type", pair.path("type").asText("nickname"))
                    .put("force", pair.path("force").asText("false")).put("entity_type", entity);
            cluster.indexDoc(index, idOf(lang1, t1, lang2, t2, String.valueOf(entity)), doc, "index");
            stored++;
        }
        return NODES.objectNode().put("acknowledged", true).put("stored", stored);
    }

    private static String idOf(String... parts) {
        return UUID.nameUUIDFromBytes(String.join("\u0000", parts).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** An entity type name ("PERSON") as its numeric code; absent, "any" or "ALL" give -1. */
    static int entityCode(JsonNode v) {
        if (v == null || v.isNull() || v.isMissingNode()) {
            return ANY_ENTITY;
        }
        if (v.isNumber()) {
            return v.asInt();
        }
        String s = v.asText().trim().toUpperCase(Locale.ROOT);
        if (s.isEmpty() || "ANY".equals(s) || "ALL".equals(s) || "NONE".equals(s)) {
            return ANY_ENTITY;
        }
        try {
            return NEConstants.parse(s);
        } catch (Exception e) {
            throw new ApiException(400, "illegal_argument_exception", "unknown entity type [" + v.asText() + "]");
        }
    }

    /** An entity type as its upper-case name, or null when not given. */
    static String entityName(JsonNode v) {
        if (v == null || v.isNull() || v.isMissingNode()) {
            return null;
        }
        if (v.isNumber()) {
            try {
                return v.asInt() == ANY_ENTITY ? null : NEConstants.toString(v.asInt()).toUpperCase(Locale.ROOT);
            } catch (Exception e) {
                return null;
            }
        }
        String s = v.asText().trim().toUpperCase(Locale.ROOT);
        return s.isEmpty() || "NONE".equals(s) || "ANY".equals(s) ? null : s;
    }

    private static boolean entityApplies(int stored, String entityType) {
        if (stored == ANY_ENTITY || entityType == null) {
            return true;
        }
        try {
            return stored == NEConstants.parse(entityType);
        } catch (Exception e) {
            return false;
        }
    }

    // ---- names ----

    /** A name as given: text, entity type and language, each but the text possibly null. */
    record Name(String data, String entityType, String language) {
    }

    /** Reads {"data", "entityType", "language"}, its JSON text, or plain text. */
    static Name readName(JsonNode v) {
        if (v == null || v.isNull()) {
            return null;
        }
        if (v.isTextual()) {
            String t = v.asText().trim();
            if (t.startsWith("{")) {
                try {
                    return readName(Cluster.JSON.readTree(t));
                } catch (Exception e) {
                    // plain text after all
                }
            }
            return new Name(unescape(t), null, null);
        }
        if (v.isObject()) {
            JsonNode data = v.has("data") ? v.get("data") : v.get("text");
            if (data == null) {
                return null;
            }
            JsonNode type = v.has("entityType") ? v.get("entityType") : v.get("entity_type");
            JsonNode lang = v.has("language") ? v.get("language") : v.get("lang");
            return new Name(unescape(data.asText()), entityName(type),
                    lang == null || lang.isNull() || lang.asText().isBlank() ? null : lang.asText().toLowerCase(Locale.ROOT));
        }
        return new Name(v.asText(), null, null);
    }

    /** Undoes the backslashes callers put before double quotes. */
    private static String unescape(String s) {
        return s.replaceAll("\\\\+\"", "\"");
    }

    private List<String> nameTokens(Name name) {
        String text = Similarity.fold(name.data());
        Index sw = cluster.indices.get(STOPWORDS);
        Set<List<String>> prefixes = new HashSet<>();
        if (sw != null) {
            for (Doc d : sw.docs.values()) {
                String lang = d.source.path("lang").asText();
                if ((name.language() != null && !name.language().equals(lang))
                        || !entityApplies(d.source.path("entity_type").asInt(ANY_ENTITY), name.entityType())) {
                    continue;
                }
                String word = d.source.path("stopword").asText();
                if ("regexes".equals(d.source.path("stopword_type").asText())) {
                    try {
                        text = text.replaceAll(word, " ");
                    } catch (PatternSyntaxException e) {
                        // a pattern the JDK cannot read removes nothing
                    }
                } else {
                    List<String> prefix = Similarity.tokens(word);
                    if (!prefix.isEmpty()) {
                        prefixes.add(prefix);
                    }
                }
            }
        }
        List<String> tokens = new ArrayList<>(Similarity.tokens(text));
        boolean removed = true;
        while (removed) {
            removed = false;
            for (List<String> prefix : prefixes) {
                if (tokens.size() > prefix.size() && tokens.subList(0, prefix.size()).equals(prefix)) {
                    tokens.subList(0, prefix.size()).clear();
                    removed = true;
                    break;
                }
            }
        }
        return tokens;
    }

    private boolean overridePair(String a, String b, String entityType) {
        Index ov = cluster.indices.get(OVERRIDES);
        if (ov == null) {
            return false;
        }
        for (Doc d : ov.docs.values()) {
            String t1 = String.join("", Similarity.tokens(d.source.path("token1").asText()));
            String t2 = String.join("", Similarity.tokens(d.source.path("token2").asText()));
            if (((t1.equals(a) && t2.equals(b)) || (t1.equals(b) && t2.equals(a)))
                    && entityApplies(d.source.path("entity_type").asInt(ANY_ENTITY), entityType)) {
                return true;
            }
        }
        return false;
    }

    /** The name score (see the class comment); explain receives the token pairs. */
    double nameScore(Name left, Name right, Map<String, Double> p, ObjectNode explain) {
        String type = left.entityType() != null ? left.entityType() : right.entityType();
        List<String> l = nameTokens(left);
        List<String> r = nameTokens(right);
        double edit = p.getOrDefault("tokenEditThreshold", 0.6);
        double initial = p.getOrDefault("initialScore", 0.7);
        double override = p.getOrDefault("overrideScore", 0.9);
        List<TokenMatch> pairs = new ArrayList<>();
        double score = Similarity.matchTokens(l, r, (a, b) -> {
            if (a.equals(b)) {
                return new TokenMatch(a, b, 1.0, "exact");
            }
            if (overridePair(a, b, type)) {
                return new TokenMatch(a, b, override, "override");
            }
            if ((a.length() == 1 && b.startsWith(a)) || (b.length() == 1 && a.startsWith(b))) {
                return new TokenMatch(a, b, initial, "initial");
            }
            return Similarity.plainToken(a, b, edit);
        }, pairs);
        if (!l.isEmpty() && String.join("", l).equals(String.join("", r)) && score < 0.95) {
            score = 0.95;
            pairs.clear();
            pairs.add(new TokenMatch(String.join(" ", l), String.join(" ", r), 0.95, "same letters, split differently"));
        }
        boolean mismatch = left.entityType() != null && right.entityType() != null
                && !left.entityType().equals(right.entityType());
        if (mismatch) {
            score *= p.getOrDefault("entityTypeMismatchFactor", 0.5);
        }
        if (explain != null) {
            explain.putArray("leftTokens").addAll(l.stream().map(NODES::textNode).toList());
            explain.putArray("rightTokens").addAll(r.stream().map(NODES::textNode).toList());
            ArrayNode tm = explain.putArray("tokenMatches");
            for (TokenMatch t : pairs) {
                tm.addObject().put("left", t.left()).put("right", t.right()).put("score", round(t.score())).put("how", t.how());
            }
            if (mismatch) {
                explain.put("entityTypeMismatch", left.entityType() + " / " + right.entityType());
            }
        }
        return score;
    }

    // ---- dates and addresses ----

    /** A date as text: plain, {"data": ...}, or {"year", "month", "day"}. */
    static String readDate(JsonNode v) {
        if (v == null || v.isNull()) {
            return null;
        }
        if (v.isObject()) {
            if (v.has("data")) {
                return unescape(v.get("data").asText());
            }
            if (v.has("year")) {
                return v.path("year").asText() + (v.hasNonNull("month") ? "-" + v.get("month").asText() : "")
                        + (v.hasNonNull("day") ? "-" + v.get("day").asText() : "");
            }
            return null;
        }
        String t = unescape(v.asText().trim());
        if (t.startsWith("{")) {
            try {
                return readDate(Cluster.JSON.readTree(t));
            } catch (Exception e) {
                return t;
            }
        }
        return t;
    }

    /** An address as field name to text; a plain string becomes {"address": string}. */
    static Map<String, String> readAddress(JsonNode v) {
        Map<String, String> out = new LinkedHashMap<>();
        if (v == null || v.isNull()) {
            return out;
        }
        if (v.isTextual() && v.asText().trim().startsWith("{")) {
            try {
                return readAddress(Cluster.JSON.readTree(v.asText()));
            } catch (Exception e) {
                // plain text after all
            }
        }
        if (v.isObject()) {
            JsonNode fields = v.has("fields") && v.get("fields").isObject() ? v.get("fields") : v;
            fields.properties().forEach(e -> {
                if (e.getValue().isValueNode() && !e.getValue().isNull()) {
                    out.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().asText());
                } else if (e.getValue().isArray()) {
                    List<String> parts = new ArrayList<>();
                    e.getValue().forEach(x -> parts.add(x.asText()));
                    out.put(e.getKey().toLowerCase(Locale.ROOT), String.join(" ", parts));
                }
            });
        } else {
            out.put("address", unescape(v.asText()));
        }
        return out;
    }

    // ---- scoring one value pair by type ----

    /**
     * Scores a query value against a stored value for a field type; explain receives the detail
     * and, under "rightInput", the stored value in the form the callers read back.
     */
    double score(String type, JsonNode query, JsonNode stored, Map<String, Double> p, ObjectNode explain) {
        switch (type == null ? "" : type) {
            case "rni_name": {
                Name l = readName(query);
                Name r = readName(stored);
                if (l == null || r == null) {
                    return 0;
                }
                explain.putObject("leftInput").put("data", l.data());
                explain.putObject("rightInput").put("data", r.data());
                return nameScore(l, r, p, explain);
            }
            case "rni_date": {
                String l = readDate(query);
                String r = readDate(stored);
                if (l == null || r == null) {
                    return 0;
                }
                explain.putObject("leftInput").put("originalString", l);
                explain.putObject("rightInput").put("originalString", r);
                Map<String, Object> detail = new LinkedHashMap<>();
                double s = Similarity.date(l, r, detail);
                explain.set("dateDetail", Cluster.JSON.valueToTree(detail));
                return s;
            }
            case "rni_address": {
                Map<String, String> l = readAddress(query);
                Map<String, String> r = readAddress(stored);
                addressInput(explain.putObject("leftInput"), l);
                addressInput(explain.putObject("rightInput"), r);
                Map<String, Object> detail = new LinkedHashMap<>();
                double s = Similarity.address(l, r, detail);
                explain.set("addressDetail", Cluster.JSON.valueToTree(detail));
                return s;
            }
            case "rni_number", "long", "integer", "short", "byte", "double", "float": {
                explain.putObject("rightInput").put("data", stored.asText());
                try {
                    double a = Double.parseDouble(query.asText().trim());
                    double b = Double.parseDouble(stored.asText().trim());
                    double max = Math.max(Math.abs(a), Math.abs(b));
                    return a == b ? 1.0 : max == 0 ? 0.0 : Math.max(0.0, 1.0 - Math.abs(a - b) / max);
                } catch (NumberFormatException e) {
                    return Similarity.text(query.asText(), stored.asText());
                }
            }
            case "rni_boolean", "boolean": {
                explain.putObject("rightInput").put("data", stored.asText());
                return query.asText().trim().equalsIgnoreCase(stored.asText().trim()) ? 1.0 : 0.0;
            }
            default: {
                String l = query.isValueNode() ? unescape(query.asText()) : query.toString();
                String r = stored.isValueNode() ? stored.asText() : stored.toString();
                explain.putObject("rightInput").put("data", r);
                return Similarity.text(l, r);
            }
        }
    }

    private static void addressInput(ObjectNode into, Map<String, String> address) {
        ArrayNode infos = into.putArray("fieldInputInfos");
        address.forEach((k, v) -> infos.addObject().put("addressField", k).put("data", v));
    }

    /** Match-query candidate score of a stored value for the plugin's field types; 0 is no match. */
    double fieldMatch(String type, String queryText, JsonNode stored) {
        Map<String, Double> p = parameters(null, null, null, null);
        JsonNode query = NODES.textNode(queryText);
        return score(type, query, stored, p, NODES.objectNode());
    }

    // ---- the document score function ----

    /** One scored field of a document-score request. */
    private record FieldQuery(String field, JsonNode value, double weight, double scoreIfNull) {
    }

    /**
     * The function's fields as the client library writes them:
     * {"rni_function": {"doc_score": {"universe": "u", "fields": [{"field_name", "query", "weight",
     * "score_if_null"}, ...]}}}.
     */
    private static List<FieldQuery> fieldQueries(JsonNode spec) {
        List<FieldQuery> out = new ArrayList<>();
        for (JsonNode f : spec.path("fields")) {
            String name = f.path("field_name").asText(null);
            if (name == null || !f.has("query")) {
                throw new ApiException(400, "parsing_exception", "each doc_score field needs field_name and query");
            }
            out.add(new FieldQuery(name, f.get("query"), f.path("weight").asDouble(1.0), f.path("score_if_null").asDouble(0.5)));
        }
        if (out.isEmpty()) {
            throw new ApiException(400, "parsing_exception", "[doc_score] needs at least one field");
        }
        return out;
    }

    /**
     * Scores a document against the function's fields: weighted mean of the field scores, a field
     * the document lacks counting as its score-if-null. The explanation's description carries
     * {"doc_score": {"score", "fields": [{"field_name", "weight", "score", "explanation"}]}}.
     */
    Scored docScore(String function, JsonNode functionBody, Index index, Doc doc) {
        if (!FUNCTION.equals(function) || !functionBody.path("doc_score").isObject()) {
            throw new ApiException(400, "parsing_exception", "unknown score function [" + function + "]");
        }
        JsonNode spec = functionBody.get("doc_score");
        String universe = spec.hasNonNull("universe") ? spec.get("universe").asText() : null;
        List<FieldQuery> queries = fieldQueries(spec);
        ArrayNode fields = NODES.arrayNode();
        double weighted = 0;
        double weights = 0;
        for (FieldQuery q : queries) {
            String type = Cluster.fieldType(index, q.field());
            String entity = "rni_name".equals(type) ? entityName(readNameType(q.value())) : null;
            Map<String, Double> p = parameters(universe, null, entity, null);
            List<JsonNode> stored = Cluster.values(index, doc.source, q.field());
            double best = -1;
            ObjectNode bestExplain = NODES.objectNode();
            for (JsonNode v : stored) {
                ObjectNode e = NODES.objectNode();
                double s = score(type, q.value(), v, p, e);
                if (s > best) {
                    best = s;
                    bestExplain = e;
                }
            }
            if (best < 0) {
                best = q.scoreIfNull();
                bestExplain.put("scoreIfNull", true);
            }
            weighted += q.weight() * best;
            weights += q.weight();
            fields.addObject().put("field_name", q.field()).put("weight", q.weight()).put("score", round(best))
                    .set("explanation", bestExplain);
        }
        double total = weights > 0 ? weighted / weights : 0.0;
        ObjectNode description = NODES.objectNode();
        ObjectNode ds = description.putObject("doc_score");
        ds.put("score", round(total));
        if (universe != null) {
            ds.put("universe", universe);
        }
        ds.set("fields", fields);
        return new Scored(total, QueryEngine.explanation(total, Cluster.write(description)));
    }

    private static JsonNode readNameType(JsonNode value) {
        Name n = readName(value);
        return n == null || n.entityType() == null ? null : NODES.textNode(n.entityType());
    }

    // ---- pair and record comparison ----

    /**
     * _pair_match?type=rni_name|rni_date|rni_address, body {"dataPair": {"data1", "data2"},
     * "parameters"?, "parameterUniverse"?}: {"finalScore", "explainInfo"}.
     */
    ObjectNode pairMatch(String type, JsonNode body) {
        if (type == null || !List.of("rni_name", "rni_date", "rni_address").contains(type)) {
            throw new ApiException(400, "illegal_argument_exception", "type must be rni_name, rni_date or rni_address");
        }
        JsonNode pair = body.path("dataPair");
        JsonNode left = pair.get("data1");
        JsonNode right = pair.get("data2");
        if (left == null || right == null || left.isNull() || right.isNull()) {
            throw new ApiException(400, "illegal_argument_exception", "dataPair needs data1 and data2");
        }
        String universe = body.hasNonNull("parameterUniverse") ? body.get("parameterUniverse").asText() : null;
        String entity = null;
        String langPair = null;
        if ("rni_name".equals(type)) {
            Name l = readName(left);
            Name r = readName(right);
            entity = l != null && l.entityType() != null ? l.entityType() : r != null ? r.entityType() : null;
            if (l != null && r != null && l.language() != null && r.language() != null) {
                langPair = l.language() + "_" + r.language();
            }
        }
        Map<String, Double> p = parameters(universe, langPair, entity, body.get("parameters"));
        ObjectNode explain = NODES.objectNode();
        double s = score(type, left, right, p, explain);
        ObjectNode out = NODES.objectNode().put("finalScore", round(s));
        explain.put("type", type);
        if (universe != null) {
            explain.put("parameterUniverse", universe);
        }
        out.set("explainInfo", explain);
        return out;
    }

    /**
     * _record_match, body {"fields": {name: {"type", "weight", "scoreIfNull"}}, "properties":
     * {"threshold", "includeExplainInfo", "parameters", "parameterUniverse"}, "records": {"left":
     * [...], "right": [...]}}: every left-right pair at or above the threshold, best first.
     */
    ObjectNode recordMatch(JsonNode body) {
        JsonNode fields = body.path("fields");
        JsonNode props = body.path("properties");
        JsonNode left = body.path("records").path("left");
        JsonNode right = body.path("records").path("right");
        if (!fields.isObject() || fields.isEmpty() || !left.isArray() || !right.isArray()) {
            throw new ApiException(400, "illegal_argument_exception", "fields and records.left/right are required");
        }
        double threshold = props.path("threshold").asDouble(0.0);
        boolean explainInfo = props.path("includeExplainInfo").asBoolean(true);
        String universe = props.hasNonNull("parameterUniverse") ? props.get("parameterUniverse").asText() : null;
        List<ObjectNode> results = new ArrayList<>();
        for (int i = 0; i < left.size(); i++) {
            for (int j = 0; j < right.size(); j++) {
                ArrayNode fieldScores = NODES.arrayNode();
                double weighted = 0;
                double weights = 0;
                for (Map.Entry<String, JsonNode> f : fields.properties()) {
                    String type = f.getValue().path("type").asText("rni_string");
                    double weight = f.getValue().path("weight").asDouble(1.0);
                    double ifNull = f.getValue().path("scoreIfNull").asDouble(0.5);
                    JsonNode l = left.get(i).get(f.getKey());
                    JsonNode r = right.get(j).get(f.getKey());
                    ObjectNode e = NODES.objectNode();
                    double s;
                    if (blank(l) || blank(r)) {
                        s = ifNull;
                        e.put("scoreIfNull", true);
                    } else {
                        String entity = "rni_name".equals(type) ? entityName(readNameType(l)) : null;
                        s = score(type, l, r, parameters(universe, null, entity, props.get("parameters")), e);
                    }
                    weighted += weight * s;
                    weights += weight;
                    ObjectNode fs = fieldScores.addObject().put("field", f.getKey()).put("type", type)
                            .put("weight", weight).put("score", round(s));
                    if (explainInfo) {
                        fs.set("explainInfo", e);
                    }
                }
                double total = weights > 0 ? weighted / weights : 0.0;
                if (total >= threshold) {
                    ObjectNode result = NODES.objectNode().put("left", i).put("right", j).put("score", round(total));
                    result.set("fieldScores", fieldScores);
                    results.add(result);
                }
            }
        }
        results.sort((a, b) -> Double.compare(b.get("score").asDouble(), a.get("score").asDouble()));
        ObjectNode out = NODES.objectNode();
        out.putArray("results").addAll(results);
        return out;
    }

    private static boolean blank(JsonNode v) {
        return v == null || v.isNull() || (v.isTextual() && v.asText().isBlank())
                || (v.isObject() && v.path("data").isTextual() && v.get("data").asText().isBlank());
    }

    static double round(double v) {
        return Math.round(v * 10000.0) / 10000.0;
    }
}
