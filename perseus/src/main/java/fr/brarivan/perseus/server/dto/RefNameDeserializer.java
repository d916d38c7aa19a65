/*
 * Jackson deserializer that reads a JSON string and parses it with RefName.of, the counterpart of
 * the toString serialization declared on RefName.
 */
package fr.brarivan.perseus.server.dto;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class RefNameDeserializer extends StdDeserializer<RefName> {

	private static final long serialVersionUID = -3275063305704902494L;

	public RefNameDeserializer() {
		super(RefName.class);
	}

	@Override
	public RefName deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		final String node = p.getCodec().readValue(p, String.class);
		// Malformed strings make the RefName constructor throw IllegalArgumentException, which
		// leaves this method.
		return RefName.of(node);
	}

}
