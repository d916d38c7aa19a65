/*
 * Reads one JSON object whole as a tree and copies it field by field into a new
 * DerivedModelObjectData. iconHash and title are taken as text when present and non-null.
 * sfSettings becomes a plain map that is merged into the object's sorted settings. Each
 * extSettings entry goes through addExtensionSettingsEntry, which keeps the known keys in typed
 * form and logs the others.
 */
package fr.brarivan.perseus.server.services.api.dto.versioning;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import fr.brarivan.perseus.server.services.api.dto.links.SemanticBrowser;

import java.io.IOException;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DerivedModelObjectDataDeserializer extends StdDeserializer<DerivedModelObjectData> {
	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(DerivedModelObjectDataDeserializer.class);

	/**
	 * A default mapper of its own, used for sfSettings and the semantic browser value instead of
	 * the parser's codec.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();
	
	 public DerivedModelObjectDataDeserializer() {
	        this(null);
	    }

	    public DerivedModelObjectDataDeserializer(Class<?> vc) {
	        super(vc);
	    }
	    
	@Override
	public DerivedModelObjectData deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		final JsonNode node = jp.getCodec().readTree(jp);
		final DerivedModelObjectData result = new DerivedModelObjectData();
		
		if (node.hasNonNull("iconHash")) {
			result.setIconHash(node.get("iconHash").asText());
		}

		if (node.hasNonNull("title")) {
			result.setTitle(node.get("title").asText());
	    }

		// A missing key or an explicit JSON null falls back to Map.of().
		final Map<String,Object> sfSettings = node.hasNonNull("sfSettings") ? objectMapper.readerForMapOf(Object.class).readValue(node.get("sfSettings")) : Map.of();
		result.getStructuralFeatureSettings().putAll(sfSettings);
		
		// Entries are written into the TreeMap that getExtensionSettings creates lazily, so keys
		// come out sorted.
		if (node.has("extSettings")) {
			for (final Map.Entry<String, JsonNode> entry : node.get("extSettings").properties()) {
				addExtensionSettingsEntry(entry, result.getExtensionSettings());
			}
		}
		
		return result;
	}

	/**
	 * Only typed values are stored, matching the filters and casts in the DerivedModelObjectData
	 * getters. A null SemanticBrowser leaves the key out, owned descriptors need a JSON array and
	 * the parent needs a JSON string. Anything else, including a known key with the wrong shape,
	 * reaches the warning branch and is dropped.
	 */
	private void addExtensionSettingsEntry(Map.Entry<String, JsonNode> entry, Map<String, Object> extSettings) throws IOException, JsonProcessingException {
		// We handle known entries
		if (DerivedModelObjectData.EXT_SEMANTIC_BROWSER.equals(entry.getKey())) {
			final SemanticBrowser sb = toSemanticBrowser(entry.getValue());
			if (sb != null) {
				extSettings.put(entry.getKey(), sb);
			}
		}
		else if (DerivedModelObjectData.EXT_OWNED_DESCRIPTORS.equals(entry.getKey()) && entry.getValue().isArray()) {
			// array of string
			final SortedSet<String> descriptors = new TreeSet<>();
			// Each element is stored as text in a TreeSet, so ["b","a","b"] becomes the sorted set
			// {a, b}.
			entry.getValue().forEach(arrayElt -> {
				descriptors.add(arrayElt.asText());
			});
			extSettings.put(entry.getKey(), descriptors);
		}
		else if (DerivedModelObjectData.EXT_PARENT.equals(entry.getKey()) && entry.getValue().isTextual()) {
			extSettings.put(entry.getKey(), entry.getValue().asText());
		}
		else {
			// Unknown entries are only reported
			LOG.warn(String.format("Found unknown entry '%s' in derived extension settings", entry.getKey()));
		}
	}
	
	private SemanticBrowser toSemanticBrowser(JsonNode node) throws IOException, JsonProcessingException {
		return objectMapper.readerFor(SemanticBrowser.class).readValue(node);
	}

}
