/*
 * Jackson deserializer that reads a JSON string and parses it into a PName, the counterpart of the
 * toString serialization declared on PName.
 */
package fr.brarivan.perseus.server.dto;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class PNameDeserializer extends StdDeserializer<PName> {

	private static final long serialVersionUID = -3275063305704902494L;

	public PNameDeserializer() {
		super(PName.class);
	}

	@Override
	public PName deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		final String node = p.getCodec().readValue(p, String.class);
		// A string without a usable colon makes PName.of throw IllegalArgumentException out of
		// this method.
		return PName.of(node);
	}

}
