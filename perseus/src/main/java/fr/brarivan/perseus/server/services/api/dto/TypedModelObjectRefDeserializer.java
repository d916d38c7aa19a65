/*
 * Reads a TypedModelObjectRef from JSON, accepting either an object with textual "uid" and
 * "metaclassQName" fields or, for three fixed IDs only, a bare string. Every other shape fails
 * with InvalidFormatException.
 */
package fr.brarivan.perseus.server.services.api.dto;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import fr.brarivan.perseus.server.meta.MetaclassQName;

import java.io.IOException;

public class TypedModelObjectRefDeserializer extends StdDeserializer<TypedModelObjectRef> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Passes a null handled type to StdDeserializer.
	 */
	public TypedModelObjectRefDeserializer() {
		this(null);
	}
	public TypedModelObjectRefDeserializer(Class<?> vc) {
		super(vc);
	}
	
	@Override
	public TypedModelObjectRef deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JacksonException {
		final JsonNode node = jp.getCodec().readTree(jp);
		// The object form is checked first. If either field is missing or null, control falls to
		// the bare-string check, and an object always fails there.
		if (node.hasNonNull("uid") && node.hasNonNull("metaclassQName")) {
			final JsonNode uidNode = node.get("uid");
			final JsonNode mcNode = node.get("metaclassQName");
			if (uidNode.isTextual() && mcNode.isTextual()) {
				try {
					final var mcQName = MetaclassQName.forString(mcNode.asText());
					return new TypedModelObjectRef(uidNode.asText(), mcQName);
				} catch (IllegalArgumentException | NullPointerException e) {
					throw new InvalidFormatException(jp, "Invalid format for TypedModelObjectRef", node, TypedModelObjectRef.class);
				}
			} else {
				throw new InvalidFormatException(jp, "Invalid format for TypedModelObjectRef", node, TypedModelObjectRef.class);				
			}
		} else if (node.isTextual()) {
			// A bare ID is only accepted for a few built-in objects whose metaclass is known
			if ("_Jh_ggD-MEfCJ1o54sG02Xw".equals(node.asText())) {
				return new TypedModelObjectRef(node.asText(), new MetaclassQName("Metadata", "http://www.polarsys.org/kitalpha/ad/metadata/1.0.0"));
			} else if ("_JiFnID-MEfCJ1o54sG02Xw".equals(node.asText())) {
				return new TypedModelObjectRef(node.asText(), new MetaclassQName("Analysis", "http://www.brarivan.fr/perseus/server/representations/1.1"));
			} else if ("ed7dffdd-f9f2-448b-b150-4cb470bf2dc7".equals(node.asText())) {
				return new TypedModelObjectRef(node.asText(), new MetaclassQName("Project", "http://www.polarsys.org/capella/core/modeller/1.4.0"));
			}
			
			throw new InvalidFormatException(jp, "Invalid format for TypedModelObjectRef", node, TypedModelObjectRef.class);
		} else {
			throw new InvalidFormatException(jp, "Invalid format for TypedModelObjectRef", node, TypedModelObjectRef.class);
		}
	}

}
