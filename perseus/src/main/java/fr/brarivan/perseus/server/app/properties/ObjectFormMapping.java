/*
 * Holds an object form's description field names; the list must not be null.
 */
package fr.brarivan.perseus.server.app.properties;

import java.util.List;
import java.util.Objects;

public record ObjectFormMapping(
		List<String> descriptionFields
		) {

	public ObjectFormMapping {
		Objects.requireNonNull(descriptionFields);
	}

}
