/*
 * A stored content blob identified by a hash key, with a type and raw bytes that can be read as a
 * stream or copied to an output stream.
 */
package fr.brarivan.perseus.server.versioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;

public interface IState {

	String getHash();

	String getType();

	InputStream getDataAsStream();

	void writeData(OutputStream outputStream) throws IOException;
	
	/**
	 * Parses the bytes as JSON. Read or parse errors become a Failure carrying the exception
	 * message instead of being thrown.
	 */
	default IResult<JsonNode> getData(ObjectMapper objectMapper) {
		try {
			return new Success<>(objectMapper.readTree(getDataAsStream()));
		} catch (IOException e) {
			return new Failure<>(e.getMessage());
		}
	}
}
