/*
 * Parses a JSON linking configuration once, in the constructor, and then answers lookups from it.
 * The prefixes and link types are copied into insertion-ordered maps, while the linkings stay as
 * raw JSON and are read again on each getOslcLinkings call. The constructor checks that every
 * linking names a declared link type, so later lookups of that type by its URI find it.
 */
package fr.brarivan.perseus.server.oslc;

import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationHelper;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinkType;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinking;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcType;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reads an OSLC linking configuration (JSON): the namespace prefixes, the link types, and which
 * link types (with which target resource types) each source metaclass may use:
 *
 * <pre>
 * { "prefixes":  { "oslc_rm": "http://open-services.net/ns/rm#" },
 *   "linkTypes": [ { "uri": "http://open-services.net/ns/rm#satisfiedBy", "label": "Satisfied By",
 *                    "reverseURI": "http://open-services.net/ns/rm#satisfies" } ],
 *   "linkings":  [ { "sources": [ "nsUri#Metaclass" ], "linkType": "http://open-services.net/ns/rm#satisfiedBy",
 *                    "types": [ { "uri": "http://open-services.net/ns/rm#Requirement", "label": "Requirement" } ] } ] }
 * </pre>
 *
 * A linking without "sources" applies to every metaclass.
 */
public class OslcLinkingConfigurationHelper implements IOslcLinkingConfigurationHelper {

	/**
	 * Maps each prefix to its namespace URI, in file order; getPrefixedName uses the first
	 * namespace that matches.
	 */
	private final Map<String, String> prefixes = new LinkedHashMap<>();

	private final Map<URI, OslcLinkType> linkTypes = new LinkedHashMap<>();

	private final JsonNode linkings;

	/**
	 * Throws JsonMappingException when the root is missing or not an object, when an entry lacks a
	 * textual required field, or when a linking names an undeclared link type.
	 */
	public OslcLinkingConfigurationHelper(String jsonConfiguration) throws JsonProcessingException {
		final JsonNode root = new ObjectMapper().readTree(jsonConfiguration);
		if (root == null || !root.isObject()) {
			throw new JsonMappingException(null, "The OSLC linking configuration must be a JSON object.");
		}
		// A missing "prefixes" member yields no entries rather than an error.
		root.path("prefixes").properties().forEach(e -> this.prefixes.put(e.getKey(), e.getValue().asText()));
		for (JsonNode linkType : root.path("linkTypes")) {
			final URI uri = URI.create(required(linkType, "uri"));
			final String reverse = linkType.path("reverseURI").asText(null);
			// Without a label, the URI fragment is used, for example "satisfiedBy", or the whole
			// URI when it has no fragment.
			this.linkTypes.put(uri, new OslcLinkType(uri, linkType.path("label").asText(uri.getFragment() != null ? uri.getFragment() : uri.toString()),
					reverse == null ? null : URI.create(reverse)));
		}
		this.linkings = root.path("linkings");
		for (JsonNode linking : this.linkings) {
			final URI linkTypeURI = URI.create(required(linking, "linkType"));
			// A later duplicate link type URI replaces the earlier one, so it is checked against
			// the final map.
			if (!this.linkTypes.containsKey(linkTypeURI)) {
				throw new JsonMappingException(null, String.format("Unknown link type '%s' in OSLC linking configuration.", linkTypeURI));
			}
		}
	}

	private static String required(JsonNode node, String field) throws JsonMappingException {
		final JsonNode value = node.get(field);
		if (value == null || !value.isTextual()) {
			throw new JsonMappingException(null, String.format("Missing '%s' in OSLC linking configuration entry %s", field, node));
		}
		return value.asText();
	}

	@Override
	public List<OslcLinking> getOslcLinkings(MetaclassQName containerQName) {
		final List<OslcLinking> result = new ArrayList<>();
		for (JsonNode linking : this.linkings) {
			final JsonNode sources = linking.get("sources");
			// An absent or empty "sources" matches every container, including a null one.
			boolean applies = sources == null || sources.isEmpty();
			if (!applies) {
				for (JsonNode source : sources) {
					// Matches the exact text of the qualified name; a null container never matches
					// a non-empty list.
					applies |= containerQName != null && containerQName.toString().equals(source.asText());
				}
			}
			if (applies) {
				final List<OslcType> types = new ArrayList<>();
				for (JsonNode type : linking.path("types")) {
					final URI uri = URI.create(type.path("uri").asText());
					types.add(new OslcType(uri, type.path("label").asText(uri.getFragment())));
				}
				// Never yields a null link type, because the constructor rejected unknown ones.
				result.add(new OslcLinking(this.linkTypes.get(URI.create(linking.get("linkType").asText())), types));
			}
		}
		return result;
	}

	@Override
	public Optional<OslcLinkType> findLinkType(URI predicateURI) {
		return Optional.ofNullable(this.linkTypes.get(predicateURI));
	}

	@Override
	public Optional<String> findNsURIForPrefix(String ns) {
		return Optional.ofNullable(this.prefixes.get(ns));
	}

	@Override
	public String getPrefixedName(URI linkTypeURI) throws IllegalArgumentException {
		final String uri = linkTypeURI.toString();
		return this.prefixes.entrySet().stream()
				.filter(e -> uri.startsWith(e.getValue()) && uri.length() > e.getValue().length())
				.findFirst()
				.map(e -> e.getKey() + ":" + uri.substring(e.getValue().length()))
				.orElseThrow(() -> new IllegalArgumentException(
						String.format("No prefix of the OSLC linking configuration matches '%s'.", uri)));
	}
}
