/*
 * Factory yielding an IOslcArtifactService bound to a user token and, when present, an external
 * configuration.
 */
package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.IExtConfiguration;

import java.util.Optional;

public interface IOslcArtifactServiceProvider {

	IOslcArtifactService get(String userToken, Optional<IExtConfiguration> optExtConfiguration);
}
