/*
 * Immutable, serializable outcome of fetching one OSLC resource: either a success holding an RDF
 * model and the response headers, or a failure holding the thrown exception, each stamped with a
 * time. Instances come only from a Builder bound to a resource URL and a configuration URL, whose
 * success or error method picks the matching private constructor. Each constructor sets exactly
 * one of rdfModel and exception, so isSuccess and isFailed never both hold.
 */
package fr.brarivan.perseus.server.oslc.api;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.jena.rdf.model.Model;
import org.springframework.lang.NonNull;

public final class FetchOslcArtifactResult implements Serializable {

	private static final long serialVersionUID = 2460058703481908127L;
	@NonNull
	private final String resourceURL;
	private final String configurationURL;
	private final Model rdfModel;
	private final Throwable exception;
	private final Instant timestamp;
	private final Map<String, List<String>> headers;

	/**
	 * Failure form: model and headers stay null, so getRdfModel and getHeaders return null for a
	 * failed fetch, and configurationURL may be null in both forms.
	 */
	private FetchOslcArtifactResult(String resourceURL, String configurationURL, Throwable exception,
			Instant timestamp) {
		super();
		this.resourceURL = Objects.requireNonNull(resourceURL);
		this.configurationURL = configurationURL;
		this.rdfModel = null;
		this.exception = Objects.requireNonNull(exception);
		this.timestamp = Objects.requireNonNull(timestamp);
		this.headers = null;
	}

	private FetchOslcArtifactResult(String resourceURL, String configurationURL, Model rdf,
			Map<String, List<String>> headers, Instant timestamp) {
		super();
		this.resourceURL = Objects.requireNonNull(resourceURL);
		this.configurationURL = configurationURL;
		this.rdfModel = Objects.requireNonNull(rdf);
		this.exception = null;
		this.timestamp = Objects.requireNonNull(timestamp);
		this.headers = Objects.requireNonNull(headers);
	}

	public static Builder builder(String url, String config) {
		return new Builder(url, config);
	}

	public String getResourceURL() {
		return resourceURL;
	}

	public String getConfigurationURL() {
		return configurationURL;
	}

	public Model getRdfModel() {
		return rdfModel;
	}

	public Throwable getException() {
		return exception;
	}

	public Instant getTimestamp() {
		return timestamp;
	}

	public boolean isSuccess() {
		return rdfModel != null;
	}

	public boolean isFailed() {
		return exception != null;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public static final class Builder {

		@NonNull
		private final String resource;
		private final String configuration;

		/**
		 * The resource URL is required, while the configuration may be null.
		 */
		private Builder(String resource, String config) {
			this.resource = Objects.requireNonNull(resource);
			this.configuration = config;
		}

		/**
		 * Headers are wrapped with Collections.unmodifiableMap, so callers of getHeaders cannot
		 * modify them, and a null map throws NullPointerException before the constructor runs.
		 */
		public FetchOslcArtifactResult success(Model rdf, Map<String, List<String>> headers, Instant timestamp) {
			return new FetchOslcArtifactResult(this.resource, this.configuration, rdf,
					Collections.unmodifiableMap(headers), timestamp);
		}

		public FetchOslcArtifactResult error(Exception e, Instant timestamp) {
			return new FetchOslcArtifactResult(this.resource, this.configuration, e, timestamp);
		}
	}
}
