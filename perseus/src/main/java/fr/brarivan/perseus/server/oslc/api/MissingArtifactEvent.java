package fr.brarivan.perseus.server.oslc.api;

import java.util.Optional;

/**
 * Event signalling an OSLC artifact that could not be found.
 */
public class MissingArtifactEvent extends AbstractArtifactEvent {

	private static final long serialVersionUID = 5053332370715781749L;

	/**
	 * All arguments are passed unchanged to the parent event.
	 */
	public MissingArtifactEvent(String projectId, String artifactUrl, Optional<String> optConfigUri, Object source) {
		super(projectId, artifactUrl, optConfigUri, source);
	}

}
