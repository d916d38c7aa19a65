// Stand-in for the matching library's Elasticsearch document score function (not served by any registry).
package com.basistech.rni.es;

import com.basistech.rni.match.address.AddressField;
import com.basistech.rni.match.address.AddressSpec;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.elasticsearch.TransportVersion;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilder;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.ToXContent;

/**
 * The score function that the search cluster's matching plugin runs over each rescored document.
 * It is written into a function_score query as
 * <pre>{"rni_function": {"doc_score": {"universe": "name", "fields": [
 *     {"field_name": "f", "query": "text" | {"data": .., "entityType": ..} | {"road": .., ...},
 *      "weight": 1.0, "score_if_null": 0.5}, ...]}}}</pre>
 * The client only writes it; the scoring itself happens in the cluster.
 */
public class DocScoreFunctionBuilder extends ScoreFunctionBuilder<DocScoreFunctionBuilder> {
    public static final String NAME = "rni_function";

    private final List<Map<String, Object>> fields = new ArrayList<>();
    private String universe;

    /** Scores the field against a plain value (text, date, number). */
    public DocScoreFunctionBuilder queryField(String fieldName, String value, Float weight, double scoreIfNull) {
        return addField(fieldName, value, weight, scoreIfNull);
    }

    /** Scores the field against a structured value such as {"data": .., "entityType": ..}. */
    public DocScoreFunctionBuilder queryField(String fieldName, Map<String, String> value, Float weight, double scoreIfNull) {
        return addField(fieldName, new LinkedHashMap<>(value), weight, scoreIfNull);
    }

    /** Scores the field against an address, sent as an object keyed by address field name. */
    public DocScoreFunctionBuilder queryAddress(String fieldName, AddressSpec address, Float weight, double scoreIfNull) {
        Map<String, Object> parts = new LinkedHashMap<>();
        for (Map.Entry<AddressField, String> part : address.getFields().entrySet()) {
            parts.put(part.getKey().getName(), part.getValue());
        }
        return addField(fieldName, parts, weight, scoreIfNull);
    }

    /** Names the parameter universe the plugin scores with. */
    public DocScoreFunctionBuilder universe(String universe) {
        this.universe = universe;
        return this;
    }

    private DocScoreFunctionBuilder addField(String fieldName, Object value, Float weight, double scoreIfNull) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("field_name", fieldName);
        field.put("query", value);
        field.put("weight", weight == null ? 1.0f : weight);
        field.put("score_if_null", scoreIfNull);
        fields.add(field);
        return this;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject(NAME).startObject("doc_score");
        if (universe != null) {
            builder.field("universe", universe);
        }
        builder.field("fields", fields);
        builder.endObject().endObject();
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeOptionalString(universe);
        out.writeGenericValue(fields);
    }

    @Override
    protected boolean doEquals(DocScoreFunctionBuilder other) {
        return Objects.equals(universe, other.universe) && fields.equals(other.fields);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(universe, fields);
    }

    @Override
    protected ScoreFunction doToFunction(SearchExecutionContext context) {
        throw new UnsupportedOperationException("The document score function runs only inside the search cluster");
    }

    @Override
    public TransportVersion getMinimalSupportedVersion() {
        return TransportVersion.zero();
    }
}
