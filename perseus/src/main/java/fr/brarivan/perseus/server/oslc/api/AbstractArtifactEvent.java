/*
 * Spring application event base that carries the project id, artifact URL and optional
 * configuration URI of an artifact. The source goes to ApplicationEvent, and the other three
 * values are checked non-null at construction and exposed read-only.
 */
package fr.brarivan.perseus.server.oslc.api;

import java.util.Objects;
import java.util.Optional;

import org.springframework.context.ApplicationEvent;

public abstract class AbstractArtifactEvent extends ApplicationEvent {

	private static final long serialVersionUID = 7871097450149272296L;

	private final String projectId;

	private final String artifactUrl;

	private final Optional<String> optConfigUri;

	public AbstractArtifactEvent(String projectId, String artifactUrl, Optional<String> optConfigUri, Object source) {
		super(source);

		this.projectId = Objects.requireNonNull(projectId);
		this.artifactUrl = Objects.requireNonNull(artifactUrl);
		// An absent configuration must be passed as Optional.empty(), not null; a null Optional
		// throws NullPointerException here.
		this.optConfigUri = Objects.requireNonNull(optConfigUri);
	}

	public String getProjectId() {
		return projectId;
	}

	public String getArtifactUrl() {
		return artifactUrl;
	}

	public Optional<String> getOptConfigUri() {
		return optConfigUri;
	}

}
