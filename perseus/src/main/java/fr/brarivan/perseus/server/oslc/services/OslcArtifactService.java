/*
 * Reads and writes OSLC artifacts held on remote friend servers for one project and an optional
 * global configuration, and keeps the local external-resource records and model-object link
 * records in line with them. Each remote operation first resolves the friend server that owns the
 * URL through the OAuth friend service, then opens an RDF REST client for it in
 * try-with-resources, and lets OslcArtifactFetcher or the client's put do the HTTP work. Fetch
 * outcomes arrive as IRdfResult values; the code handles model, error and authentication-required
 * results, and maps them to payloads, events, log lines or repository saves. Back-link updates
 * fetch each artifact, add or delete reverse links in its RDF, write it back with its etag, and
 * then advance or roll back the link statuses. Apart from asyncUpdateOslcArtifact, the methods
 * that use Reactor block for their answer.
 */
package fr.brarivan.perseus.server.oslc.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.auth.FriendDescriptor;
import fr.brarivan.perseus.server.common.auth.IAuthenticationChallenge;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.common.services.api.IUriProvider.UriKind;
import fr.brarivan.perseus.server.dto.URIRef;
import fr.brarivan.perseus.server.oauth.api.IAuthenticationRequiredHandler;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;
import fr.brarivan.perseus.server.oslc.api.FetchedArtifactEvent;
import fr.brarivan.perseus.server.oslc.api.IModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.IOslcArtifactService;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient.AuthenticationRequiredResult;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient.IRdfResult;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient.RdfErrorResult;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient.RdfModelResult;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient.RdfResultBuilder;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClientFactory;
import fr.brarivan.perseus.server.oslc.api.MissingArtifactEvent;
import fr.brarivan.perseus.server.oslc.api.SingleFriendArtifactSet;
import fr.brarivan.perseus.server.oslc.api.UpdateOslcArtifactResult;
import fr.brarivan.perseus.server.oslc.api.graphql.AbstractOslcCompactResourceFetchResult;
import fr.brarivan.perseus.server.oslc.api.graphql.ForceDeleteModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcArtifactDescriptor;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcCompactResourceFetchError;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcCompactResourceFetchSuccess;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcType;
import fr.brarivan.perseus.server.oslc.api.graphql.RefreshOslcArtifactsSuccessPayload;
import fr.brarivan.perseus.server.oslc.configuration.OslcProperties;
import fr.brarivan.perseus.server.oslc.services.OslcArtifactFetcher.OslcArtifactRepresentation;
import fr.brarivan.perseus.server.oslc.util.RdfModel;
import fr.brarivan.perseus.server.repositories.IExtConfigurationRepository;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IMOExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.InputWarningEvent;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.oauth.OAuthProblemException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.util.Pair;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.SignalType;

/**
 * An instance is bound to one project ID and one optional configuration, both fixed at
 * construction; the fetchers, events, repository queries and new records it creates carry these
 * two values.
 */
public class OslcArtifactService implements IOslcArtifactService {
    private static final Logger LOG = LoggerFactory.getLogger(OslcArtifactService.class);

    /**
     * Empty when the service works outside any global configuration. When present, its URI goes
     * into the Configuration-context header on writes, into fetchers and events, and into the
     * config-scoped repository query of refresh. Its ID is stamped on new external resources and
     * compared against link resources in updateBacklinks.
     */
    private final Optional<IExtConfiguration> optConfig;
    private final String projectId;
    private final IExtResourceRepository extResourceRepository;
    private final IMOExtResourceRepository moExtResourceRepository;
    private final IExtConfigurationRepository extConfigurationRepository;
    private final IModelObjectRepository modelObjectRepository;
    private final ObjectMapper objectMapper;
    private final IOAuthFriendService oauthFriendService;
    private final IAuthenticationRequiredHandler authRequiredHandler;
    /**
     * Builds the ABOUT URI of a model object; that URI is what updateRdfModelBacklinks adds to or
     * removes from a remote artifact.
     */
    private final IUriProvider uriProvider;
    private final OslcProperties oslcProperties;
    private final ApplicationEventPublisher eventPublisher;
    private final IProjectAccessLevelService projectAccessLevelService;
    /**
     * Supplies the instant recorded on each UpdateOslcArtifactResult built by
     * asyncFetchAndUpdateSingleArtifact.
     */
    private final Clock clock;
    private final IRdfRestClientFactory rdfRestClientFactory;
    private final IPerseusFactory perseusFactory;
    private final IProjectEditingContextService projectEditingContextService;

    public OslcArtifactService(String projectId, Optional<IExtConfiguration> optConfig,
            IExtResourceRepository extResourceRepository, IMOExtResourceRepository moExtResourceRepository,
            IExtConfigurationRepository extConfigurationRepository, IModelObjectRepository modelObjectRepository,
            ObjectMapper objectMapper, IOAuthFriendService oauthFriendService,
            IAuthenticationRequiredHandler authRequiredHandler, @Qualifier("oslcUriProvider") IUriProvider uriProvider,
            OslcProperties oslcProperties, ApplicationEventPublisher eventPublisher,
            IProjectAccessLevelService projectAccessLevelService, @Qualifier("microSecondClock") Clock clock,
            IRdfRestClientFactory rdfRestClientFactory, IPerseusFactory perseusFactory,
            IProjectEditingContextService projectEditingContextService) {
        // Every argument, the Optional included, goes through requireNonNull, so a missing
        // dependency fails at construction; an absent configuration has to be passed as
        // Optional.empty rather than null.
        this.projectId = Objects.requireNonNull(projectId);
        this.optConfig = Objects.requireNonNull(optConfig);
        this.extResourceRepository = Objects.requireNonNull(extResourceRepository);
        this.moExtResourceRepository = Objects.requireNonNull(moExtResourceRepository);
        this.extConfigurationRepository = Objects.requireNonNull(extConfigurationRepository);
        this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.oauthFriendService = Objects.requireNonNull(oauthFriendService);
        this.authRequiredHandler = Objects.requireNonNull(authRequiredHandler);
        this.uriProvider = Objects.requireNonNull(uriProvider);
        this.oslcProperties = Objects.requireNonNull(oslcProperties);
        this.eventPublisher = Objects.requireNonNull(eventPublisher);
        this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
        this.clock = Objects.requireNonNull(clock);
        this.rdfRestClientFactory = Objects.requireNonNull(rdfRestClientFactory);
        this.perseusFactory = Objects.requireNonNull(perseusFactory);
        this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
    }

    /**
     * Resolves the friend that owns the URL, opens a client for it and lets a new
     * OslcArtifactFetcher retrieve the requested representation. A malformed URL, or one that no
     * friend claims, throws IllegalArgumentException. An IOException from creating or closing the
     * client becomes an error result instead. Because close runs after the fetch, such an
     * exception replaces a result that was already obtained.
     */
    @Override
    public IRdfResult fetchOslcArtifact(String artifactURL, OslcArtifactRepresentation representation) {
        Optional<OAuthFriend> optFriend;
        try {
            optFriend = oauthFriendService.findOAuthFriendForResource(new URL(artifactURL));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        if (optFriend.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format("No Friend server found for resource %s", artifactURL));
        }
        OAuthFriend friend = optFriend.get();
        // Built before the client exists, so the catch block can still return an error result tied
        // to this URL and friend.
        RdfResultBuilder resultBuilder = RdfResultBuilder.forResource(artifactURL, friend);

        // try-with-resources closes the client however the fetch ends. The fetcher is given the
        // configuration URI, if there is one, and the event publisher.
        try (IRdfRestClient rdfRestClient = rdfRestClientFactory.createRdfRestClient(friend)) {
            OslcArtifactFetcher fetcher = new OslcArtifactFetcher(projectId, rdfRestClient, artifactURL,
                    optConfig.map(IExtConfiguration::getUri), eventPublisher);
            return fetcher.getOslcArtifact(representation);
        } catch (IOException e) {
            return resultBuilder.error(e.getMessage());
        }
    }

    /**
     * Fetches the COMPACT representation of each URL one after another and adds at most one entry
     * per URL, in input order, so one failure never stops the loop. Error results, models without
     * a title and thrown exceptions all become OslcCompactResourceFetchError with a fresh random
     * ID. An authentication-required result becomes an error that carries the auth handler's
     * payload. A result of any other type adds nothing, so the list can be shorter than the input.
     */
    @Override
    public Collection<AbstractOslcCompactResourceFetchResult> fetchCompactResources(List<String> artifactUrls) {
        List<AbstractOslcCompactResourceFetchResult> fetchResults = new ArrayList<>();

        for (String artifactUrl : artifactUrls) {
            try {
                // Runs inside the try, so the IllegalArgumentException that fetchOslcArtifact
                // throws for malformed or friendless URLs is caught below and turned into an
                // entry.
                IRdfResult result = fetchOslcArtifact(artifactUrl, OslcArtifactRepresentation.COMPACT);

                if (result instanceof RdfErrorResult error) {
                    String message = String.format("Unable to fetch a compact resource for %s: %s", artifactUrl,
                            error.message());
                    if (LOG.isInfoEnabled()) {
                        // Log lines are prefixed with the name of the authenticated principal from
                        // the SecurityContextHolder of the calling thread. The isInfoEnabled guard
                        // skips formatting the string when INFO is off.
                        LOG.info(String.format("%s - %s", SecurityContextHolder.getContext().getAuthentication().getName(), message));
                    }
                    fetchResults.add(new OslcCompactResourceFetchError(artifactUrl, new ErrorPayload(UUID.randomUUID(), message)));
                } else if (result instanceof RdfModelResult model) {
                    // The RdfModel is built for the URL with its query removed, so title and icon
                    // are looked up on the subject named by the bare URL. For example, a URL
                    // ending in ?x=1 is searched without that suffix. URIBuilder can throw
                    // URISyntaxException, which the outer catch handles.
                    RdfModel rdfModel = new RdfModel(new URIBuilder(artifactUrl).removeQuery().build().toString(),
                            model.model());
                    // A title is required for success: a fetched model without one is still
                    // reported as an error. The icon is optional and is set only when the graph
                    // holds it as a URI resource.
                    Optional<String> optTitle = rdfModel.findTitle();
                    if (optTitle.isPresent()) {
                        OslcCompactResourceFetchSuccess fetchResult = new OslcCompactResourceFetchSuccess(artifactUrl,
                                optTitle.get());
                        rdfModel.findURIResourceProperty("http://open-services.net/ns/core#icon")
                                .ifPresent(iconUrl -> fetchResult.setIconUrl(iconUrl));

                        fetchResults.add(fetchResult);
                    } else {
                        String message = String.format("Unable to fetch a compact resource for %s", artifactUrl);
                        if (LOG.isInfoEnabled()) {
                            LOG.info(String.format("%s - %s", SecurityContextHolder.getContext().getAuthentication().getName(), message));
                        }
                        fetchResults.add(new OslcCompactResourceFetchError(artifactUrl, new ErrorPayload(UUID.randomUUID(), message)));
                    }
                } else if (result instanceof AuthenticationRequiredResult authRequired) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info(String.format("%s - Unable to fetch a compact resource for %s: authentication on friend server is required", SecurityContextHolder.getContext().getAuthentication().getName(), artifactUrl));
                    }
                    // An authentication-required result is not treated as a plain error. The
                    // handler turns its challenge and friend descriptor into the payload for this
                    // URL, with a new random ID.
                    fetchResults.add(new OslcCompactResourceFetchError(artifactUrl, authRequiredHandler.toPayload(
                            new AuthenticationRequired(authRequired.challenge(), authRequired.friendDescriptor()),
                            UUID.randomUUID())));
                }

            } catch (Exception e) {
                // Reached for any exception, including URI syntax errors from URIBuilder and a
                // missing friend. The exception message is appended to the text of the error
                // entry.
                String message = String.format("Unable to fetch a compact resource for %s: %s", artifactUrl, e.getMessage());
                if (LOG.isInfoEnabled()) {
                    LOG.info(String.format("%s - %s", SecurityContextHolder.getContext().getAuthentication().getName(), message));
                }
                fetchResults.add(new OslcCompactResourceFetchError(artifactUrl, new ErrorPayload(UUID.randomUUID(), message)));
            }
        }

        return fetchResults;
    }

    /**
     * Writes the whole RDF model back with a PUT to the friend that owns its resource URI, then
     * publishes an event based on the outcome. A model result publishes FetchedArtifactEvent. An
     * error wrapping an OAuthProblemException with HTTP 404 or 410 publishes MissingArtifactEvent.
     * Other errors and authentication results publish nothing, and every result is returned
     * unchanged. URL and friend problems throw IllegalArgumentException, while client IOExceptions
     * become error results.
     */
    @Override
    public IRdfResult updateOslcArtifact(RdfModel rdfModel, Optional<String> ifMatchEtag) {

        Optional<OAuthFriend> optFriend;
        try {
            optFriend = oauthFriendService.findOAuthFriendForResource(new URL(rdfModel.getResource().getURI()));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        if (optFriend.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format("No Friend server found for resource %s", rdfModel.getResource().getURI()));
        }
        OAuthFriend friend = optFriend.get();
        RdfResultBuilder resultBuilder = RdfResultBuilder.forResource(rdfModel.getResource().getURI(), friend);

        try (IRdfRestClient rdfRestClient = rdfRestClientFactory.createRdfRestClient(friend)) {

            // Insertion order is kept. The OSLC version and RDF/XML content type are always sent;
            // Configuration-context is added only when a configuration is set.
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("OSLC-Core-Version", "2.0");
            headers.put("Content-Type", "application/rdf+xml");
            optConfig.ifPresent(config -> headers.put("Configuration-context", config.getUri()));
            // A weak etag, prefixed W/, is left out because If-Match uses strong comparison and a
            // weak tag could never match. A strong value such as "x" is sent as the write
            // precondition.
            if (ifMatchEtag.isPresent() && !ifMatchEtag.get().startsWith("W/")) {
                headers.put("If-Match", ifMatchEtag.get());
            }

            // The request carries the serialised model and the headers built above. Its outcome
            // decides which event, if any, is published.
            IRdfResult result = rdfRestClient.put(rdfModel, headers);
            if (result instanceof RdfErrorResult error) {
                // Only an OAuthProblemException carries an HTTP status here. Status 404 Not Found
                // or 410 Gone means the friend no longer has the artifact, so a
                // MissingArtifactEvent is raised with this service as its source.
                if (error.exception() instanceof OAuthProblemException
                        && (((OAuthProblemException) error.exception()).getHttpStatusCode() == HttpStatus.NOT_FOUND
                                .value()
                                || ((OAuthProblemException) error.exception())
                                        .getHttpStatusCode() == HttpStatus.GONE.value())) {

                    eventPublisher.publishEvent(new MissingArtifactEvent(projectId, rdfModel.getResource().getURI(),
                            optConfig.map(IExtConfiguration::getUri), this));
                }
            } else if (result instanceof RdfModelResult) {
                // A successful write also counts as a fetch, because the returned result holds the
                // artifact's model.
                eventPublisher.publishEvent(new FetchedArtifactEvent(projectId, rdfModel.getResource().getURI(),
                        optConfig.map(IExtConfiguration::getUri), this));
            }
            return result;
        } catch (IOException e) {
            return resultBuilder.error(e.getMessage());
        }
    }

    /**
     * Mono.defer delays the blocking update until subscription, so building the Mono sends
     * nothing. Each new subscription repeats the PUT and its events.
     */
    public Mono<IRdfResult> asyncUpdateOslcArtifact(RdfModel rdfModel, Optional<String> ifMatchEtag) {
        return Mono.defer(() -> Mono.just(updateOslcArtifact(rdfModel, ifMatchEtag)));
    }

    /**
     * Re-fetches the given artifacts as RDF/XML, grouped by friend. It rewrites the matching
     * external-resource records with the fetched titles and RDF/JSON properties, and creates
     * records for artifacts not yet stored. The caller must be authenticated and have READ access
     * to the project. The first friend whose fetches include an authentication-required result
     * ends the call with an auth payload; groups handled before it are already saved. Any error
     * result turns the final answer into an ErrorPayload listing all messages, even though the
     * successful artifacts were saved.
     */
    @PreAuthorize("isAuthenticated()")
    @Override
    public IPayload refreshOslcArtifacts(UUID inputId, List<String> artifactUrls) {
        this.projectAccessLevelService.checkAccessLevel(projectId, "READ");

        // URLs that are malformed or match no friend are dropped here, so they are neither
        // refreshed nor reported as errors.
        Collection<SingleFriendArtifactSet> setsByFriend = findOslcArtifactsByFriend(artifactUrls);

        List<String> errors = new ArrayList<>();
        List<IExtResource> impactedExtResources = new ArrayList<>(artifactUrls.size());

        for (SingleFriendArtifactSet friendResourceSet : setsByFriend) {
            // Holds the URLs whose fetch failed. updateExtResourceFromArtifact marks the record it
            // handles as missing when that record's URI is in this set.
            Set<String> missingURLs = new LinkedHashSet<>();
            Map<String, IRdfResult> results = fetchOslcArtifactsOfSingleFriend(inputId, friendResourceSet);

            // For one friend, authentication takes priority over everything else.
            // fetchOslcArtifactsOfSingleFriend stops at the first such result, so there is at most
            // one, and orElseThrow cannot fire after the anyMatch.
            if (results.values().stream().anyMatch(AuthenticationRequiredResult.class::isInstance)) {
                IAuthenticationChallenge challenge = results
                        .values()
                        .stream()
                        .filter(AuthenticationRequiredResult.class::isInstance)
                        .map(AuthenticationRequiredResult.class::cast)
                        .findFirst()
                        .orElseThrow()
                        .challenge();
                // The friend descriptor is built from the set's friend key and name, not taken
                // from the result as fetchCompactResources does.
                IOAuthFriend friend = friendResourceSet.getFriend();
                return this.authRequiredHandler.toPayload(
                        new AuthenticationRequired(challenge,
                                new FriendDescriptor(friend.getKey(), friend.getName())),
                        inputId);
            }

            results.values()
                .stream()
                .filter(RdfErrorResult.class::isInstance)
                .map(RdfErrorResult.class::cast)
                .forEach(errorResult -> {
                    // Every error message is collected across all friends, and the final
                    // ErrorPayload joins them with commas.
                    errors.add(errorResult.message());
                    missingURLs.add(errorResult.resourceURL());
                });

            // Loads this project's existing records for the friend's URLs, keyed by URI. The query
            // is scoped to the configuration URI when one is set, and to records without a
            // configuration otherwise. Collectors.toMap throws IllegalStateException if two
            // records share a URI.
            Map<String, IExtResource> friendExtResources = this.optConfig
                .map(IExtConfiguration::getUri)
                .map(configURI -> extResourceRepository.findByProjectAndUriListWithConfig(projectId, friendResourceSet.getArtifactURLs(), configURI))
                .orElseGet(() -> extResourceRepository.findByProjectAndUriListWithNoConfig(projectId, friendResourceSet.getArtifactURLs()))
                .stream()
                .collect(Collectors.toMap(IExtResource::getUri, er -> er));

            // Only model results update records. Changed records stay in this map and new ones are
            // added to it by computeIfAbsent, so the saveAll below persists both.
            results
                    .values()
                    .stream()
                    .filter(RdfModelResult.class::isInstance)
                    .map(RdfModelResult.class::cast)
                    .forEach(modelResult -> updateExtResourceFromArtifact(modelResult, friendExtResources, missingURLs));

            // Saves every record in the map, including loaded ones whose fetch failed and which
            // were left unchanged. All of them are also reported in the success payload.
            extResourceRepository.saveAll(friendExtResources.values());

            impactedExtResources.addAll(friendExtResources.values());
        }

        if (!errors.isEmpty()) {
            return new ErrorPayload(inputId,
                    "Refresh might be incomplete due to the following errors: " + String.join(", ", errors));
        }

        // Descriptors are built from the in-memory records, not from the list saveAll returns.
        List<OslcArtifactDescriptor> artifactDescriptors = impactedExtResources.stream()
            .map(OslcArtifactService::extResToArtifactDescriptor).toList();

        return new RefreshOslcArtifactsSuccessPayload(inputId, artifactDescriptors);
    }

    /**
     * Copies one fetched artifact into the record for its URL. If the map has no record for it, a
     * new one is created with a random ID, this project and the configuration ID; computeIfAbsent
     * also puts it in the map so the caller saves it. Title and props fall back to the record's
     * current values when the artifact has no title or its JSON cannot be read.
     */
    private void updateExtResourceFromArtifact(RdfModelResult modelResult, Map<String, IExtResource> friendExtResources,
            Set<String> missingURLs) {

        String url = modelResult.resourceURL();
        // Single-entry maps keyed by the URL. The getOrDefault calls below fall back to the old
        // field only when the key is absent.
        Map<String, String> fetchedTitles = new HashMap<>();
        Map<String, JsonNode> fetchedProps = new HashMap<>();

        RdfModel rdfModel = new RdfModel(url, modelResult.model());
        rdfModel.findTitle().ifPresent(title -> fetchedTitles.put(url, title));
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Serialised as RDF/JSON, whose top-level object maps each subject URI to its predicates;
        // only the entry for the artifact's own subject is kept. If that subject has no entry, get
        // yields null, the key is still put, and props end up null.
        rdfModel.getRdfModel().write(os, "RDF/JSON", null);
        try {
            JsonNode jsonNode = objectMapper.readValue(os.toByteArray(), ObjectNode.class)
                    .get(rdfModel.getResource().getURI());
            fetchedProps.put(url, jsonNode);
        } catch (IOException e) {
            // A parse failure is only logged; fetchedProps stays empty, so the record keeps its
            // previous props.
            LOG.warn("Unable to persist artifact " + rdfModel.getResource().getURI(), e);
        }

        // The key comes from modelResult.resourceURL(). An existing record was indexed under its
        // own getUri, so a match needs the same string.
        IExtResource extRes = friendExtResources.computeIfAbsent(url, newArtifactURL -> {
            IExtResource newExtRes = perseusFactory.newExtResource();
            newExtRes.setId(UUID.randomUUID());
            newExtRes.setProjectId(projectId);
            newExtRes.setUri(newArtifactURL);
            optConfig.ifPresent(extConfig -> newExtRes.setConfigurationId(extConfig.getId()));
            return newExtRes;
        });
        // The record is flagged missing here but never cleared, so an earlier missing flag
        // survives a successful refresh in this path.
        if (missingURLs.contains(extRes.getUri())) {
            extRes.setMissing(true);
        }
        extRes.setTitle(fetchedTitles.getOrDefault(extRes.getUri(), extRes.getTitle()));
        extRes.setProps(fetchedProps.getOrDefault(extRes.getUri(), extRes.getProps()));
    }

    /**
     * Fetches the friend's URLs in order through one shared client and returns their results keyed
     * by URL, in fetch order. Errors are logged and the loop goes on. An authentication-required
     * result is stored and ends the loop, so later URLs get no entry. An unknown result type
     * throws IllegalStateException. An IOException from creating or closing the client is only
     * logged, and whatever was gathered so far is returned, possibly an empty map.
     */
    private Map<String, IRdfResult> fetchOslcArtifactsOfSingleFriend(UUID inputId,
            SingleFriendArtifactSet friendResourceSet) {
        Map<String, IRdfResult> results = new LinkedHashMap<>();
        try (IRdfRestClient rdfRestClient = rdfRestClientFactory.createRdfRestClient(friendResourceSet.getFriend())) {
            for (String url : friendResourceSet.getArtifactURLs()) {
                final IRdfResult fetchResult = new OslcArtifactFetcher(projectId, rdfRestClient, url.toString(),
                        optConfig.map(IExtConfiguration::getUri), eventPublisher)
                                .getOslcArtifact(OslcArtifactRepresentation.RDF_XML);
                results.put(url, fetchResult);
                if (fetchResult instanceof RdfModelResult) {
                    // continue gathering results.
                } else if (fetchResult instanceof AuthenticationRequiredResult) {
                    LOG.info(String.format(
                            "%s - Unable to refresh artifact %s: authentication on friend server is required",
                            SecurityContextHolder.getContext().getAuthentication().getName(), url));
                    // Leaving the loop keeps the other URLs of this friend unfetched. The caller
                    // sees the stored auth result and returns the auth payload.
                    break;
                } else if (fetchResult instanceof RdfErrorResult) {
                    LOG.warn(String.format("Error while refreshing artifact with url '%s': %s", url,
                            ((RdfErrorResult) fetchResult).message()));
                } else {
                    throw new IllegalStateException(
                            "Unsupported type of IRdfResult: " + fetchResult.getClass().getName());
                }
            }
        } catch (IOException e) {
            LOG.warn(String.format("Exception while closing RDF RestClient for input '%s'", inputId), e);
        }
        return results;
    }

    /**
     * Groups URLs by the friend that owns them, one SingleFriendArtifactSet per friend key, in
     * order of first appearance thanks to the LinkedHashMap. For example, URLs of friends A, B, A
     * give two sets: A with two URLs, then B with one. Malformed URLs are logged and skipped, URLs
     * no friend claims are dropped silently, and stored URLs are the URL.toString form.
     */
    @Override
    public Collection<SingleFriendArtifactSet> findOslcArtifactsByFriend(List<String> artifactUrls) {
        Map<String, SingleFriendArtifactSet> artifactSetsByFriend = new LinkedHashMap<>();
        artifactUrls
                .stream()
                .map(url -> {
                    try {
                        return new URL(url);
                    } catch (MalformedURLException e) {
                        LOG.warn(String.format("Artifact URL '%s' is malformed, it will be ignored.", url));
                        // Returning null marks the URL for the nonNull filter, so one bad URL does
                        // not abort the stream.
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .forEach(url -> oauthFriendService.findOAuthFriendForResource(url).ifPresent(
                        friend -> artifactSetsByFriend.computeIfAbsent(friend.getKey(), key -> new SingleFriendArtifactSet(friend)).getArtifactURLs()
                                .add(url.toString())));
        return artifactSetsByFriend.values();
    }

    /**
     * Adds or removes, on their remote artifacts, the reverse links that point back to model
     * objects, one artifact at a time, and returns one result per link ID. The input's editing
     * context must resolve to this project. All links must belong to the input's model. All their
     * resources must share this service's configuration, or all have none. Any violation throws
     * IllegalArgumentException before any remote call. A ForceDeleteModelOslcLinksInput gives
     * failed deletions the same final status as successful ones.
     */
    @Override
    public Map<UUID, IResult<IMOExtResource>> updateBacklinks(IModelOslcLinksInput input,
            List<IMOExtResource> links) {
        // An editing context that resolves to nothing maps to null, which never equals the
        // non-null projectId, so it is rejected too.
        if (!this.projectId.equals(projectEditingContextService.getProjectId(input.editingContextId()).orElse(null))) {
            throw new IllegalArgumentException(String.format(
                    "The given input's editing context ID '%s' doesn't match this service's project ID '%s'.",
                    input.editingContextId(), this.projectId));
        }
        // ensure all the links are from the same Configuration
        if (!links.stream().allMatch(moer -> {
            // Each link's external resource must exist, or orElseThrow raises
            // NoSuchElementException. Its configuration ID is compared with this service's: both
            // absent passes, and one absent fails. A configuration ID the repository cannot find
            // counts as absent.
            IExtResource extRes = extResourceRepository.findById(moer.getExtResourceId()).orElseThrow();
            Optional<IExtConfiguration> extConfig = Optional.ofNullable(extRes.getConfigurationId())
                    .map(id -> extConfigurationRepository.findById(id).orElse(null));
            return this.optConfig.map(IExtConfiguration::getId).equals(extConfig.map(IExtConfiguration::getId));
        })) {
            throw new IllegalArgumentException(this.optConfig.map(
                    config -> String.format("All the given OSLC links should use the same Global Configuration '%s'.",
                            config.getUri()))
                    .orElse("All the given OSLC links should have no Global Configuration."));
        }

        // forceDeletes only changes what handleRemoteFailure does with Q and D links.
        boolean forceDeletes = input instanceof ForceDeleteModelOslcLinksInput;
        long modelId = input.modelId();

        // Checks model membership while collecting distinct object UIDs, so the first link from
        // another model aborts the whole call.
        Set<String> setOfObjectIDs = links.stream().map(moer -> {
            if (moer.getModelId() != modelId) {
                throw new IllegalArgumentException(String
                        .format("Argument mismatch: link '%s' does not belong to the expected model %d", moer.getId(),
                                modelId));
            }
            return moer.getObjectUid();
        }).collect(Collectors.toSet());

        List<IModelObject> modelObjects = this.modelObjectRepository
                .loadModelObjectSummariesByUids(modelId, List.copyOf(setOfObjectIDs), false);
        // Objects without a name are titled <Untitled>. toMap would throw IllegalStateException if
        // the repository returned the same UID twice.
        Map<String, String> objectTitlesById = modelObjects.stream()
                .collect(Collectors.toMap(row -> row.getUid(), row -> Optional.ofNullable(row.getName()).orElse("<Untitled>")));

        Map<String, IExtResource> extResourcesByUrl = new HashMap<>();
        Map<String, List<Pair<String, IMOExtResource>>> distinctLinksByArtifactUrl = new HashMap<>();

        // Groups links by their artifact URI and pairs each with the title its back-link will
        // carry; an object whose summary was not loaded gets <deleted>. For example, links L1 and
        // L2 on artifact A and L3 on B give two groups, so A gets one round trip for both of its
        // links.
        links.stream().forEach(moer -> {
            Pair<String, IMOExtResource> pair = Pair.of(
                    Optional.ofNullable(objectTitlesById.get(moer.getObjectUid())).orElse("<deleted>"), moer);
            IExtResource extResource = extResourceRepository.findById(moer.getExtResourceId()).orElseThrow();
            extResourcesByUrl.put(extResource.getUri(), extResource);
            distinctLinksByArtifactUrl.computeIfAbsent(extResource.getUri(), uri -> new ArrayList<>()).add(pair);
        });

        /*
         * Process each distinct artifact in turn: fetch its RDF document, add or delete the back-links, push it back
         * to the OSLC friend and save the new link statuses. Any failure is turned into Failure results for the
         * artifact's links and reported through an InputWarningEvent.
         */
        Mono<Map<UUID, IResult<IMOExtResource>>> updateArtifactsFlux = Flux
                .fromIterable(distinctLinksByArtifactUrl.entrySet())
                .map(entry -> {
                    String artifactUrl = entry.getKey();
                    List<Pair<String, IMOExtResource>> linksToAddOrDelete = entry.getValue();
                    try {
                        // FIXME: if present, we should store etag from the updateResult into the IExtResource
                        IResult<List<IMOExtResource>> updateResult = updateBackLinksOfSingleResource(input.id(),
                                extResourcesByUrl.get(artifactUrl), artifactUrl, linksToAddOrDelete, forceDeletes);
                        Map<UUID, IResult<IMOExtResource>> resultAsMap = new HashMap<>();

                        // On success, each saved link gets its own Success keyed by its ID. On
                        // Failure, every link of the artifact gets the same message.
                        if (updateResult instanceof Success<List<IMOExtResource>> success) {
                            // Create an entry for each IMOExtResource
                            success.data().forEach(moer -> {
                                resultAsMap.put(moer.getId(), new Success(moer));
                            });
                        } else {
                            String message = ((Failure) updateResult).message();

                            linksToAddOrDelete.stream().map(Pair::getSecond).forEach(moer -> {
                                resultAsMap.put(moer.getId(), new Failure(message));
                            });
                        }

                        return resultAsMap;
                    } catch (Exception e) {
                        // Any exception is turned into local state: the artifact's links are
                        // rolled back through handleRemoteFailure and saved, a warning event is
                        // sent for the input, and each link maps to a Failure. Such exceptions
                        // include a missing friend, a malformed URL, and errors rethrown by block,
                        // such as the timeout. For an InvocationTargetException the warning uses
                        // the cause's message, while the Failure keeps the outer message.
                        LOG.error(String.format("Update back-links failed for %d links on artifact %s due to %s: %s",
                                linksToAddOrDelete.size(), artifactUrl, e.getClass().getSimpleName(), e.getMessage()));

                        List<IMOExtResource> savedMoerList = linksToAddOrDelete.stream().map(Pair::getSecond).toList();

                        savedMoerList = handleRemoteFailure(savedMoerList, forceDeletes);

                        String message = (e instanceof InvocationTargetException) ? e.getCause().getMessage()
                                : e.getMessage();
                        eventPublisher.publishEvent(new InputWarningEvent(input.id(), message, this));

                        Map<UUID, IResult<IMOExtResource>> resultAsMap = savedMoerList.stream()
                                .collect(Collectors.toMap(moer -> moer.getId(), moer -> new Failure(e.getMessage())));

                        return resultAsMap;
                    }
                })
                // merge all in a single map
                .reduce((l1, l2) -> {
                    // reduce merges each map into the first one and returns it. With no artifacts,
                    // nothing is emitted, which is why defaultIfEmpty is used below.
                    l1.putAll(l2);
                    return l1;
                });

        // block subscribes and waits. The map step is synchronous, so artifacts are processed one
        // after another on the calling thread.
        return updateArtifactsFlux.defaultIfEmpty(new HashMap<>()).block();
    }

    /**
     * Runs the fetch, patch and write cycle for one artifact and turns the outcome into saved link
     * statuses. On success, P and L become S, Q and D become E, other statuses are kept, and all
     * links are saved. On failure, handleRemoteFailure rolls them back, and the method logs,
     * publishes an InputWarningEvent and returns a Failure. A missing friend throws
     * IllegalArgumentException. If the client cannot be created, the IOException is logged and
     * null is returned.
     */
    private IResult<List<IMOExtResource>> updateBackLinksOfSingleResource(UUID inputId, IExtResource extResource,
            String artifactUrl, List<Pair<String, IMOExtResource>> linksToAddOrDelete, boolean forceDeletes)
            throws InvocationTargetException, AuthenticationRequired, MalformedURLException {

        Optional<OAuthFriend> optFriend = oauthFriendService.findOAuthFriendForResource(new URL(artifactUrl));
        if (optFriend.isEmpty()) {
            throw new IllegalArgumentException("No OSLC Friend found for artifact " + artifactUrl);
        }
        OAuthFriend friend = optFriend.get();

        IResult<List<IMOExtResource>> result = null;
        try (IRdfRestClient rdfRestClient = rdfRestClientFactory.createRdfRestClient(friend)) {
            Mono<IResult<List<IMOExtResource>>> listMono = asyncFetchAndUpdateSingleArtifact(rdfRestClient, extResource,
                    linksToAddOrDelete).flatMap(updateResult -> {

                        // Rebuilt from the pairs. The list returned by saveAll replaces it, so the
                        // result carries the saved instances.
                        List<IMOExtResource> savedMoerList = linksToAddOrDelete.stream().map(Pair::getSecond).toList();
                        if (updateResult.isSuccess()) {
                            for (Pair<String, IMOExtResource> pair : linksToAddOrDelete) {
                                IMOExtResource moer = pair.getSecond();
                                switch (moer.getStatus()) {
                                case "P":
                                case "L":
                                    moer.setStatus("S");
                                    break;
                                case "Q":
                                case "D":
                                    moer.setStatus("E");
                                    break;
                                default:
                                    break;
                                }
                            }
                            savedMoerList = moExtResourceRepository.saveAll(savedMoerList);
                            return Mono.just(new Success<>(savedMoerList));
                        } else {
                            savedMoerList = handleRemoteFailure(savedMoerList, forceDeletes);

                            // Starts empty, so a result kind not listed below still yields a
                            // message, only without a cause.
                            String causeMessage = "";
                            IRdfResult rdfResult = updateResult.getRdfResult();
                            if (rdfResult instanceof AuthenticationRequiredResult arResult) {
                                causeMessage = String.format(
                                        "%s - Unable to update artifact %s: authentication on friend server is required",
                                        SecurityContextHolder.getContext().getAuthentication().getName(),
                                        arResult.resourceURL());
                            } else if (updateResult.getRdfResult() instanceof RdfErrorResult) {
                                causeMessage = ((RdfErrorResult) updateResult.getRdfResult()).message();
                            }
                            String message = String.format("Update back-links failed for %d links on artifact %s: %s",
                                    linksToAddOrDelete.size(), artifactUrl, causeMessage);
                            LOG.error(message);
                            eventPublisher.publishEvent(new InputWarningEvent(inputId, message, this));

                            return Mono.just(new Failure<>(message));
                        }

                    });

            // Blocks inside the try, so this client stays open until the fetch is done. The PUT
            // goes through updateOslcArtifact's own client. A timeout or other error is rethrown
            // as an unchecked exception to updateBacklinks' catch.
            result = listMono.block();
        } catch (IOException e) {
            LOG.warn(String.format("Exception while closing RDF RestClient after update backlinks of artifact %s",
                    extResource.getUri()), e);
        }

        return result;
    }

    /**
     * Applies the failure transitions in place and saves them. P and L go to L. Q and D go to E
     * when deletes are forced, and to D otherwise. Other statuses stay as they are. For example, Q
     * with forceDeletes false becomes D. Returns the list saveAll yields.
     */
    private List<IMOExtResource> handleRemoteFailure(List<IMOExtResource> linksToAddOrDelete, boolean forceDeletes) {
        for (IMOExtResource moer : linksToAddOrDelete) {
            switch (moer.getStatus()) {
            case "P":
            case "L":
                moer.setStatus("L");
                break;
            case "Q":
            case "D":
                moer.setStatus(forceDeletes ? "E" : "D");
                break;
            default:
                break;
            }
        }
        return moExtResourceRepository.saveAll(linksToAddOrDelete);
    }

    /**
     * Builds a lazy pipeline: fetch the artifact as RDF/XML, refresh and save the external
     * resource from it, patch the back-links, and PUT it back with the fetched etag only if a link
     * was added or removed. Each branch ends in an UpdateOslcArtifactResult stamped with the clock
     * instant and the configuration URI, or null. It is built from the PUT result, the unchanged
     * fetch result or the failed fetch result. Nothing runs until subscription, and Reactor's
     * timeout of the configured seconds is applied to the chain.
     */
    private Mono<UpdateOslcArtifactResult> asyncFetchAndUpdateSingleArtifact(IRdfRestClient rdfRestClient,
            IExtResource extResource, List<Pair<String, IMOExtResource>> linksToAddOrDelete) {
        String artifactURL = extResource.getUri();
        OslcArtifactFetcher fetcher = new OslcArtifactFetcher(projectId, rdfRestClient, artifactURL,
                optConfig.map(IExtConfiguration::getUri), eventPublisher);
        return Mono
                .defer(() -> Mono.just(fetcher.getOslcArtifact(OslcArtifactRepresentation.RDF_XML)))
                .map(rdfResult -> {
                    if (rdfResult instanceof RdfModelResult modelResult) {
                        // The etag from the GET becomes the If-Match of the PUT, which lets the
                        // friend refuse the write if the artifact changed in between. A missing
                        // header gives an empty Optional, and the PUT is then sent without a
                        // precondition.
                        Optional<String> etag = modelResult.response().getLastHeader("etag")
                                .map(NameValuePair::getValue);
                        RdfModel rdfModel = new RdfModel(artifactURL, modelResult.model());
                        // FIXME extract task: we should not update the props of the
                        // content if the updateOslcArtifact call failed
                        updateExtResourceFromRDFModel(extResource, rdfModel);
                        if (updateRdfModelBacklinks(rdfModel, linksToAddOrDelete)) {
                            IRdfResult result = updateOslcArtifact(rdfModel, etag);
                            return UpdateOslcArtifactResult
                                    .builder(artifactURL, optConfig.map(IExtConfiguration::getUri).orElse(null))
                                    .build(result, clock.instant());
                        } else {
                            // No link changed, so no PUT is sent and the fetch result stands in as
                            // the outcome, which counts as success in the caller.
                            return UpdateOslcArtifactResult
                                    .builder(artifactURL, optConfig.map(IExtConfiguration::getUri).orElse(null))
                                    .build(modelResult, clock.instant());
                        }
                    } else {
                        // As in the other branches, the configuration URI or null is passed as
                        // the second builder argument.
                        return UpdateOslcArtifactResult
                                .builder(artifactURL, optConfig.map(IExtConfiguration::getUri).orElse(null))
                                .build(rdfResult, clock.instant());
                    }
                })
                .timeout(Duration.ofSeconds(this.oslcProperties.getLinks().getFetchTimeoutSec()));

    }

    /**
     * Updates the given {@link IExtResource OSLC external resources} by fetching the respective OSLC artifacts and
     * saving their title and properties.
     * 
     * @param input the input whose editing context must belong to this service's project.
     * @param extResources a non-null collection of OSLC external resources.
     * @return a list of {@link IExtResource} which were effectively updated. Never returns null.
     */
    @Override
    public List<IExtResource> updateExtResources(IModelOslcLinksInput input, Collection<IExtResource> extResources) {
        // An input whose editing context does not resolve to this project is rejected, as in
        // updateBacklinks.
        if (!this.projectId.equals(projectEditingContextService.getProjectId(input.editingContextId()).orElse(null))) {
            throw new IllegalArgumentException(String.format(
                    "The given input's editing context ID '%s' doesn't match this service's project ID '%s'.",
                    input.editingContextId(), this.projectId));
        }

        // Fetches each resource in input order. A malformed URL becomes an error result, so the
        // stream continues. Results are logged by kind, and only model results update and save
        // their record, so failed resources are absent from the returned list. A missing friend or
        // a timeout raised inside updateSingleExtResource ends the stream, and block rethrows it.
        Flux<IExtResource> f = Flux.fromIterable(extResources)
                .map(extResource -> {
                    IRdfResult result;
                    try {
                        result = updateSingleExtResource(extResource);
                    } catch (MalformedURLException e) {
                        result = new RdfErrorResult(extResource.getUri(), null, "Malformed URL", e);
                    }
                    return Pair.of(extResource, result);
                })
                .doOnEach(signal -> {
                    // doOnEach also receives completion and error signals, which carry no value,
                    // so only ON_NEXT is inspected.
                    if (signal.getType() == SignalType.ON_NEXT) {
                        Pair<IExtResource, IRdfResult> pair = signal.get();
                        IRdfResult result = pair.getSecond();
                        if (result instanceof RdfErrorResult errorResult) {
                            LOG.warn(String.format("%s - Unable to update artifact %s: %s",
                                    SecurityContextHolder.getContext().getAuthentication().getName(),
                                    errorResult.resourceURL(), errorResult.message()));
                        } else if (result instanceof AuthenticationRequiredResult arResult) {
                            if (LOG.isInfoEnabled()) {
                                LOG.info(String.format(
                                        "%s - Unable to update artifact %s: authentication on friend server is required",
                                        SecurityContextHolder.getContext().getAuthentication().getName(),
                                        arResult.resourceURL()));
                            }
                        }
                    }
                })
                .filter(pair -> pair.getSecond() instanceof RdfModelResult)
                .map(pair -> {
                    // The model is rooted at the result's own resource URL, and the saved record
                    // returned here is what ends up in the list.
                    RdfModelResult modelResult = (RdfModelResult) pair.getSecond();
                    RdfModel rdfModel = new RdfModel(modelResult.resourceURL(), modelResult.model());
                    return updateExtResourceFromRDFModel(pair.getFirst(), rdfModel);
                });
        return f.collectList().block();
    }

    /**
     * Fetches the OSLC artifact of a single {@link IExtResource}.
     * 
     * @param extResource an OSLC external resource
     * @return the {@link IRdfResult} of the fetch, or null if the RDF client could not be created
     * @throws MalformedURLException if the artifact URL is malformed
     */
    @Override
    public IRdfResult updateSingleExtResource(IExtResource extResource) throws MalformedURLException {
        // Only fetches: the result is returned unchanged, and callers such as updateExtResources
        // apply it to the record.
        String artifactURL = extResource.getUri();
        // TODO handle authentication issue
        Optional<OAuthFriend> optFriend = oauthFriendService.findOAuthFriendForResource(new URL(artifactURL));
        if (optFriend.isEmpty()) {
            throw new IllegalArgumentException("No OSLC Friend found for artifact " + artifactURL);
        }
        OAuthFriend friend = optFriend.get();

        IRdfResult result = null;
        try (IRdfRestClient rdfRestClient = rdfRestClientFactory.createRdfRestClient(friend)) {
            OslcArtifactFetcher fetcher = new OslcArtifactFetcher(projectId, rdfRestClient, artifactURL,
                    optConfig.map(IExtConfiguration::getUri), eventPublisher);
            // The fetch runs under the configured timeout. On timeout, block throws an unchecked
            // exception out of this method rather than returning an error result.
            Mono<IRdfResult> mono = Mono
                    .defer(() -> Mono.just(fetcher.getOslcArtifact(OslcArtifactRepresentation.RDF_XML)))
                    .timeout(Duration.ofSeconds(this.oslcProperties.getLinks().getFetchTimeoutSec()));
            result = mono.block();
        } catch (IOException e) {
            LOG.warn(String.format("Exception while closing RDF RestClient after update backlinks of artifact %s",
                    extResource.getUri()), e);
        }

        return result;
    }

    /**
     * Unlike updateExtResourceFromArtifact, a JSON read failure throws IllegalArgumentException
     * here, while a missing title keeps the old one. Props take the subject's RDF/JSON entry, or
     * null if there is none. The record is then marked not missing and saved, and the saved
     * instance is returned.
     */
    private IExtResource updateExtResourceFromRDFModel(IExtResource extRes, RdfModel rdfModel) {
        rdfModel.findTitle().ifPresent(extRes::setTitle);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        rdfModel.getRdfModel().write(os, "RDF/JSON", null);
        try {
            JsonNode jsonNode = objectMapper.readValue(os.toByteArray(), ObjectNode.class)
                    .get(rdfModel.getResource().getURI());
            extRes.setProps(jsonNode);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to persist artifact " + rdfModel.getResource().getURI(), e);
        }
        extRes.setMissing(false);
        return extResourceRepository.save(extRes);
    }

    /**
     * Edits the RDF model in place. Statuses P, L and S add a link of the link's reverse type to
     * the object's ABOUT URI, passing the object title. Q, D and E delete it, and any other status
     * is skipped. Returns true if any add or delete reported a change. The call comes before ||
     * changed, so every link is processed even after one has changed.
     */
    private boolean updateRdfModelBacklinks(RdfModel rdfModel, List<Pair<String, IMOExtResource>> linksToAddOrDelete) {
        boolean changed = false;
        for (Pair<String, IMOExtResource> pair : linksToAddOrDelete) {
            String modelObjectTitle = pair.getFirst();
            IMOExtResource moer = pair.getSecond();
            BasicModelObjectID modelObjectId = new BasicModelObjectID(moer.getProjectId(), moer.getModelId(),
                    moer.getObjectUid());
            // The ABOUT URI is derived from the link's project, model and object UID, so adding
            // and deleting the same link target the same URI.
            URI oslcModelObjectURI = uriProvider.getURI(modelObjectId, UriKind.ABOUT);
            switch (moer.getStatus()) {
            case "P":
            case "L":
            case "S":
                changed = rdfModel.addLink(moer.getReverseLinkType(),
                        oslcModelObjectURI.toString(), modelObjectTitle) || changed;
                break;
            case "Q":
            case "D":
            case "E":
                changed = rdfModel.deleteLink(moer.getReverseLinkType(),
                        oslcModelObjectURI.toString()) || changed;
                break;
            default:
                break;
            }
        }
        return changed;
    }

    /**
     * Produces an {@link OslcArtifactDescriptor} from an instance of {@link IExtResource} representing the same
     * artifact.
     * 
     * @param extResource the OSLC external resource to describe
     * @return an {@link OslcArtifactDescriptor} built from the given {@link IExtResource}
     */
    public static OslcArtifactDescriptor extResToArtifactDescriptor(IExtResource extResource) {
        // Props hold the RDF/JSON predicates of the artifact's subject: each predicate URI maps to
        // an array of objects with a value field, and the first object's value is taken. For
        // example, an identifier of [{"value":"42","type":"literal"}] gives id 42.
        OslcArtifactDescriptor artifact = new OslcArtifactDescriptor();
        artifact.setArtifactUrl(extResource.getUri());
        artifact.setTitle(extResource.getTitle());

        JsonNode node = extResource.getProps();

        List<OslcType> types = new ArrayList<>();

        // Without props, the descriptor keeps only URL, title and an empty type list.
        if (node != null) {
            // Each step is wrapped in Optional, so a missing predicate, an empty array or an
            // absent value field gives null instead of an exception.
            String sourceUrl = Optional.ofNullable(node.get("http://purl.org/dc/terms/source"))
                    .flatMap(n -> Optional.ofNullable(n.get(0))).map(n -> n.get("value")).map(v -> v.asText())
                    .orElse(null);
            artifact.setSourceUrl(sourceUrl);

            String id = Optional.ofNullable((node.get("http://purl.org/dc/terms/identifier")))
                    .flatMap(n -> Optional.ofNullable(n.get(0))).map(n -> n.get("value")).map(v -> v.asText())
                    .orElse(null);
            artifact.setId(id);

            // Each rdf:type object becomes an OslcType holding the full URI and the local name
            // that URIRef computes. The cast relies on the predicate mapping to a JSON array, as
            // RDF/JSON does.
            ArrayNode typeArray = (ArrayNode) node.get("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
            if (typeArray != null) {
                for (JsonNode typeNode : typeArray) {
                    // textValue is read without a null check, so each type entry is expected to
                    // hold a textual value field, which RDF/JSON provides for URI objects.
                    String typeUri = typeNode.get("value").textValue();
                    URI uri = URI.create(typeUri);
                    URIRef ref = new URIRef(uri);

                    OslcType type = new OslcType(uri, ref.getLocalName());
                    types.add(type);
                }
            }

        }

        artifact.setTypes(types);

        return artifact;
    }

}
