/*
 * Reads one JSON object whole as a tree and builds an IntrinsicModelObjectData from it. name and
 * iconHash are copied as text when non-null, and typedChildrenRefs becomes an unmodifiable list of
 * references. metaclass is always read, and sfSettings are merged into the sorted settings map.
 * extSettings entries pass through addExtensionSettingsEntry, which keeps the image and content
 * keys and logs the rest.
 */
package fr.brarivan.perseus.server.services.api.dto.versioning;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import fr.brarivan.perseus.server.dto.model.ImageDTO;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.services.api.dto.TypedModelObjectRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntrinsicModelObjectDataDeserializer extends StdDeserializer<IntrinsicModelObjectData> {
	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(IntrinsicModelObjectDataDeserializer.class);

	/**
	 * A default mapper of its own, used for sfSettings and extension values; children references
	 * go through the parser's codec instead.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();
	
	 public IntrinsicModelObjectDataDeserializer() {
	        this(null);
	    }

	    public IntrinsicModelObjectDataDeserializer(Class<?> vc) {
	        super(vc);
	    }
	    
	@Override
	public IntrinsicModelObjectData deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		final JsonNode node = jp.getCodec().readTree(jp);
		final IntrinsicModelObjectData result = new IntrinsicModelObjectData();
		
		if (node.hasNonNull("name")) {
			result.setName(node.get("name").asText());
	    }

		if (node.hasNonNull("iconHash")) {
			result.setIconHash(node.get("iconHash").asText());
		}
		
		if (node.hasNonNull("typedChildrenRefs")) {
			final JsonNode childrenNode = node.get("typedChildrenRefs");
			final List<TypedModelObjectRef> refs = new ArrayList<>(childrenNode.size());
			// values() walks the elements in order. Each one is converted with the parser's codec,
			// so the calling mapper's configuration applies to TypedModelObjectRef.
			final Iterator<JsonNode> it = childrenNode.values();
			while (it.hasNext()) {
				final JsonNode childNode = it.next();
				final TypedModelObjectRef ref = jp.getCodec().treeToValue(childNode, TypedModelObjectRef.class);
				refs.add(ref);
			}
			// The wrapper stops holders of the result from adding or removing children. When the
			// key is absent or null, the field stays null and the NON_NULL getter leaves it out of
			// the output.
			result.setTypedChildrenRefs(Collections.unmodifiableList(refs));
		}
		
		// metaclass is read without a presence check, so the input must carry an object with name
		// and nsUri. A missing metaclass key makes get return null, and the next call then throws.
		final JsonNode metaclass = node.get("metaclass");
		MetaclassQName mcQName = new MetaclassQName(metaclass.get("name").asText(), metaclass.get("nsUri").asText());
		result.setMetaclass(mcQName );
		
		if (node.hasNonNull("sfSettings")) {
			final Map<String,Object> sfSettings = objectMapper.readerForMapOf(Object.class).readValue(node.get("sfSettings"));
			result.getStructuralFeatureSettings().putAll(sfSettings);
		}		
		
		if (node.has("extSettings")) {
			for (final Map.Entry<String, JsonNode> entry : node.get("extSettings").properties()) {
				addExtensionSettingsEntry(entry, result.getExtensionSettings());
			}			
		}
		
		return result;
	}

	/**
	 * The image becomes an ImageDTO and the content becomes a List<String>, the types that
	 * getPerseusImageExtension and getPerseusContentExtension read back. Other keys are logged and
	 * not stored.
	 */
	private void addExtensionSettingsEntry(Map.Entry<String, JsonNode> entry, Map<String, Object> extSettings) throws IOException, JsonProcessingException {
		// We handle known entries
		if (IntrinsicModelObjectData.EXT_PERSEUS_IMAGE.equals(entry.getKey())) {
			final ImageDTO image = objectMapper.readerFor(ImageDTO.class).readValue(entry.getValue());
			extSettings.put(entry.getKey(), image);
		}
		else if (IntrinsicModelObjectData.EXT_PERSEUS_CONTENT.equals(entry.getKey())) {
			// This is a list of String
			extSettings.put(entry.getKey(), toMultiValueRefList(entry.getValue()));
		}
		else {
			// Unknown entries are only reported
			LOG.warn(String.format("Found unknown entry '%s' in intrinsic extension settings", entry.getKey()));
		}
	}

	private List<String> toMultiValueRefList(JsonNode node) throws IOException, JsonProcessingException {
		return objectMapper.readerForListOf(String.class).readValue(node);
	}
	

}
