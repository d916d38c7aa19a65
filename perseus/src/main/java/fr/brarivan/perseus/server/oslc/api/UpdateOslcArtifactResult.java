package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.oslc.api.IRdfRestClient.IRdfResult;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient.RdfModelResult;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

import org.springframework.lang.NonNull;

/**
 * Result computed after the update of a remote artifact's content.
 */
public final class UpdateOslcArtifactResult implements Serializable {

	/** Generated serial ID */
	private static final long serialVersionUID = 2460058703481908127L;

	/** The OSLC resource that we tried to update. */
	@NonNull
	private final String resourceURL;
	
	/** Optional OSLC configuration used to target the update. */
	private final String configurationURL;
	
	/** The RDF result of the PUT to the resource URL. */
	private final IRdfResult result;
	
	/** The instant at which the resource was updated. */
	private final Instant timestamp;

	private UpdateOslcArtifactResult(String resourceURL, String configurationURL, IRdfResult result,
			Instant timestamp) {
		// configurationURL alone may be null, meaning no configuration was targeted.
		this.resourceURL = Objects.requireNonNull(resourceURL);
		this.configurationURL = configurationURL;
		this.result = Objects.requireNonNull(result);
		this.timestamp = Objects.requireNonNull(timestamp);
	}

	public static Builder builder(String resource, String configuration) {
		return new Builder(resource, configuration);
	}

	public String getResourceURL() {
		return resourceURL;
	}
	
	public String getConfigurationURL() {
		return configurationURL;
	}

	public IRdfResult getRdfResult() {
		return result;
	}

	public Instant getTimestamp() {
		return timestamp;
	}
	
	public boolean isSuccess() {
		// Only a model result counts as success; error and authentication-required results do not.
		return this.result instanceof RdfModelResult;
	}
	
	public boolean isFailed() {
		// The result is never null after construction, so this is always the negation of
		// isSuccess.
		return result != null && !isSuccess();
	}
	
	public static final class Builder {
		
		@NonNull
		private final String resource;
		private final String configuration;

		private Builder(String resource, String configuration) {
			this.resource = Objects.requireNonNull(resource);
			this.configuration = configuration;
		}

		/**
		 * Throws NullPointerException if result or timestamp is null.
		 */
		public UpdateOslcArtifactResult build(IRdfResult result, Instant timestamp) {
			return new UpdateOslcArtifactResult(resource, configuration, result, timestamp);
		}
	}
}
