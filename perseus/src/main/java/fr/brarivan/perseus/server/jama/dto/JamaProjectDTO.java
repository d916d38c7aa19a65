/*
 * Project record that Jackson reads through the extra constructor, which takes the name from the
 * nested fields map; the canonical constructor remains for direct use.
 */
package fr.brarivan.perseus.server.jama.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public record JamaProjectDTO(int id, String name, String projectKey, boolean isFolder) implements IJamaResource {
	@JsonCreator
	public JamaProjectDTO(@JsonProperty("id") int id,
			@JsonProperty("projectKey") String projectKey,
			@JsonProperty("isFolder") boolean isFolder,
			@JsonProperty("fields") Map<String, String> fields) {
		// A missing "name" key leaves the name null, and a missing fields map throws
		// NullPointerException.
		this(id, fields.get("name"), projectKey, isFolder);
	}
}
