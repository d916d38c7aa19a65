/*
 * Writes a TypedModelObjectRef as a two-field JSON object, using the same field names that the
 * deserializer's object form reads.
 */
package fr.brarivan.perseus.server.services.api.dto;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class TypedModelObjectRefSerializer extends StdSerializer<TypedModelObjectRef> {
	private static final long serialVersionUID = 1L;

	protected TypedModelObjectRefSerializer() {
		super(TypedModelObjectRef.class);
	}
	@Override
	public void serialize(TypedModelObjectRef value, JsonGenerator gen, SerializerProvider provider)
			throws IOException {
		gen.writeStartObject();
		gen.writeStringField("uid", value.objectId());
		// The metaclass is written through its toString form.
		gen.writeStringField("metaclassQName", value.metaclassQName().toString());
		gen.writeEndObject();
	}

}
