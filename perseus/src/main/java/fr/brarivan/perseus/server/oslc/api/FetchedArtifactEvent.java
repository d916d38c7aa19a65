/*
 * Concrete artifact event with no state of its own: it only passes its four arguments to
 * AbstractArtifactEvent, which null-checks all but the source.
 */
package fr.brarivan.perseus.server.oslc.api;

import java.util.Optional;

public class FetchedArtifactEvent extends AbstractArtifactEvent {

	private static final long serialVersionUID = -3641652681028136264L;

	public FetchedArtifactEvent(String projectId, String artifactUrl, Optional<String> optConfigUri,  Object source) {
		super(projectId, artifactUrl, optConfigUri, source);
	}

}
