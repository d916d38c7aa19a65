/*
 * Fetches one OSLC resource through an IRdfRestClient, asking for a chosen representation and an
 * optional configuration context, and publishes a Spring event about the outcome. A model result
 * publishes FetchedArtifactEvent, and an error holding a 404 or 410 OAuthProblemException
 * publishes MissingArtifactEvent. Any other result publishes nothing and is simply returned. Each
 * instance is bound to one project, URL and configuration when it is constructed.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.oslc.api.FetchedArtifactEvent;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.api.MissingArtifactEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.oauth.OAuthProblemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;

import reactor.core.publisher.Mono;

/**
 * 
 * Buisness methods for fetching linked OSLC Artifacts
 *
 */
public class OslcArtifactFetcher {

	private static final Logger LOG = LoggerFactory.getLogger(OslcArtifactFetcher.class);

	private final String projectId;

	private final String resourceURL;

	private final Optional<String> optConfigUri;

	private final IRdfRestClient rdfRestClient;

	private final ApplicationEventPublisher eventPublisher;

	public OslcArtifactFetcher(String projectId, IRdfRestClient rdfRestClient, String resourceURL,
			Optional<String> optConfigUri, ApplicationEventPublisher eventPublisher) {
		this.projectId = Objects.requireNonNull(projectId);
		this.rdfRestClient = Objects.requireNonNull(rdfRestClient);
		this.resourceURL = Objects.requireNonNull(resourceURL);
		this.optConfigUri = Objects.requireNonNull(optConfigUri);
		this.eventPublisher = Objects.requireNonNull(eventPublisher);
	}

	public Mono<IRdfRestClient.IRdfResult> asyncGetOslcArtifact(OslcArtifactRepresentation desiredRepresentation) {
		// Mono.just evaluates getOslcArtifact eagerly on the calling thread, so the fetch runs
		// before the Mono is returned, not on subscription.
		return Mono.just(getOslcArtifact(desiredRepresentation));
	}

	public IRdfRestClient.IRdfResult getOslcArtifact(OslcArtifactRepresentation desiredRepresentation) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("START FetchOslcArtifactResult.getOslcArtifact " + this.resourceURL);
		}

		// LinkedHashMap keeps Accept first, ahead of the optional configuration header.
		Map<String, String> headers = new LinkedHashMap<>();
		headers.put("Accept", desiredRepresentation.getAccept());

		this.optConfigUri.ifPresent(configUri -> {
			// Without a configuration URI, no Configuration-context header is sent at all.
			headers.put("Configuration-context", configUri);
		});

		final IRdfRestClient.IRdfResult result = this.rdfRestClient.get(this.resourceURL, headers);

		if (result instanceof IRdfRestClient.RdfErrorResult) {
			final IRdfRestClient.RdfErrorResult error = (IRdfRestClient.RdfErrorResult) result;
			// Only 404 and 410 count as missing; OAuth1RdfRestClient.get attaches the
			// OAuthProblemException for exactly those statuses.
			if (error.exception() instanceof OAuthProblemException
					&& (((OAuthProblemException) error
							.exception()).getHttpStatusCode() == HttpStatus.NOT_FOUND.value()
							|| ((OAuthProblemException) error.exception())
									.getHttpStatusCode() == HttpStatus.GONE.value())) {
				this.eventPublisher.publishEvent(new MissingArtifactEvent(this.projectId, this.resourceURL,
						this.optConfigUri, this));
			}

		} else if (result instanceof IRdfRestClient.RdfModelResult) {
			// The fetcher itself is the event source, so listeners can call getResourceURL on it.
			this.eventPublisher.publishEvent(new FetchedArtifactEvent(this.projectId, this.resourceURL,
					this.optConfigUri, this));
		}
		return result;
	}

	public String getResourceURL() {
		return this.resourceURL;
	}

	public static enum OslcArtifactRepresentation {
		/**
		 * Each constant carries the Accept media type that getOslcArtifact sends.
		 */
		RDF_XML("application/rdf+xml"), COMPACT("application/x-oslc-compact+xml");

		private final String accept;

		private OslcArtifactRepresentation(String accept) {
			this.accept = accept;
		}

		public String getAccept() {
			return this.accept;
		}
	}
}
