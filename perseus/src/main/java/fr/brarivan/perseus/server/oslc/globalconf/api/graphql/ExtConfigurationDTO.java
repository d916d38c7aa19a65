/*
 * Record that exposes a configuration's URI and title to GraphQL; both must be non-null.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql;

import java.util.Objects;

public record ExtConfigurationDTO(String uri, String title) {

	public ExtConfigurationDTO(String uri, String title) {
		this.uri = Objects.requireNonNull(uri);
		this.title = Objects.requireNonNull(title);
	}

}
