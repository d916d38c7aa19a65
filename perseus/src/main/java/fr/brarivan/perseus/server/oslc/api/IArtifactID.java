package fr.brarivan.perseus.server.oslc.api;

import java.net.URL;

/**
 * Identifies an artifact together with the repository that serves it.
 */
public interface IArtifactID {

	/**
	 * @return The {@link URL} of the OSLC Service repository that provides this
	 * artifact.
	 */
	URL getRepositoryURL();

	/**
	 * @return The artifact {@link URL}.
	 */
	URL getArtifactURL();

}
