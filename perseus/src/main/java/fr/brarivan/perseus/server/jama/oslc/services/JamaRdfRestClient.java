/*
 * Serves OSLC-style RDF reads and writes against a Jama server on behalf of one OAuth friend. get
 * routes a URL by its shape: a catalog URL becomes a ServiceProviderCatalog listing every
 * non-folder project, a service-provider URL becomes a bare ServiceProvider, and an item URL
 * becomes an RDF model built from the item, its mapped OSLC type and its links. put rebuilds the
 * item's current RDF, diffs it in both directions against the submitted model, and creates or
 * deletes Jama links for the link statements that differ. Both paths wrap outcomes through
 * RdfResultBuilder and log under the authenticated user's name. The Jama client is created per
 * instance and released by close.
 */
package fr.brarivan.perseus.server.jama.oslc.services;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.jama.JamaUriUtils;
import fr.brarivan.perseus.server.jama.JamaUtils;
import fr.brarivan.perseus.server.jama.domain.api.IJamaClient;
import fr.brarivan.perseus.server.jama.domain.api.IJamaClientFactory;
import fr.brarivan.perseus.server.jama.domain.api.IJamaLinkService;
import fr.brarivan.perseus.server.jama.domain.api.IJamaTypeMappingSearchService;
import fr.brarivan.perseus.server.jama.dto.JamaItemDTO;
import fr.brarivan.perseus.server.jama.dto.JamaLinkDTO;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.Compact;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProvider;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProviderCatalog;
import fr.brarivan.perseus.server.oslc.services.OslcArtifactFetcher.OslcArtifactRepresentation;
import fr.brarivan.perseus.server.oslc.util.RdfModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

public class JamaRdfRestClient implements IRdfRestClient {
	
	private static final Logger LOG = LoggerFactory.getLogger(JamaRdfRestClient.class);

	private final IOAuthFriend friend;
	
	private final IJamaClient jamaClient;

	private final IJamaTypeMappingSearchService jamaTypeMappingSearchService;

	private final IJamaLinkService jamaLinkService;

	/**
	 * Derived once from the friend at construction; every JamaUriUtils check and URL builder below
	 * uses it to classify request URLs and to build outgoing ones.
	 */
	private final String jamaServerHost;

	public JamaRdfRestClient(IJamaClientFactory jamaClientFactory, IOAuthFriend friend, IJamaTypeMappingSearchService jamaTypeMappingSearchService, IJamaLinkService jamaLinkService) {
		this.friend = Objects.requireNonNull(friend);
		this.jamaTypeMappingSearchService = Objects.requireNonNull(jamaTypeMappingSearchService);
		this.jamaLinkService = Objects.requireNonNull(jamaLinkService);
		// Each instance gets its own client from the factory, and close releases it.
		this.jamaClient = jamaClientFactory.createJamaClient(friend);
		this.jamaServerHost = JamaUtils.getJamaServerHost(this.friend);
	}
	
	public IOAuthFriend getFriend() {
		return friend;
	}

	@Override
	public void close() throws IOException {
		jamaClient.close();
	}

	@Override
	public IRdfResult get(String url, Map<String, String> headers) {
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - GET %s %s Requested", SecurityContextHolder.getContext().getAuthentication().getName(), url, headers.toString()));
		}
		
		Object response;
		// The builder is bound to the requested URL and friend, and the attached view reports
		// status 200 with no headers and a null body.
		RdfResultBuilder rdfResultBuilder = RdfResultBuilder.forResource(url, friend);
		rdfResultBuilder.withResponse(new MockResponseView());
		IRdfResult result = null;
		
		try {
			// The checks run in order (catalog, service provider, item), and the first match wins;
			// a URL matching none gives an "Unsupported GET request" error.
			if (JamaUriUtils.isCatalogURL(jamaServerHost, url)) {
				 response = rdfResultBuilder.success(getCatalog(URI.create(url)));
				
			} else if (JamaUriUtils.isServiceProviderURL(jamaServerHost, url)) {
				response = rdfResultBuilder.success(getServiceProvider(URI.create(url)));
				
			} else if (JamaUriUtils.isItemURL(jamaServerHost, url)) {

				// Convert Jama Item to RDF
				OslcArtifactRepresentation oslcRepresentation = Arrays.stream(OslcArtifactRepresentation.values())
						.filter(representation -> representation.getAccept().equalsIgnoreCase(headers.get("Accept"))).findFirst()
						.orElse(OslcArtifactRepresentation.RDF_XML);

				// For the representation chosen above, each enum value's accept string is compared
				// case-insensitively with the Accept header. A missing header or an unknown value
				// falls back to RDF_XML, since equalsIgnoreCase(null) is false.
				Integer jamaItemId = JamaUriUtils.extractItemIdFromItemUri(jamaServerHost, url);

				JamaItemDTO jamaItem = jamaClient.getItem(jamaItemId);
				// The OSLC type is looked up from the friend's root services URI and the Jama item
				// type. An empty result yields an "Unsupported Jama type" error instead of a
				// model.
				Optional<String> optOslcTypeURI = jamaTypeMappingSearchService.getOslcTypeURI(friend.getRootServicesURI(),
						jamaItem.getType());

				if (optOslcTypeURI.isPresent()) {
					final Model model = convertToRdf(URI.create(url), jamaItem, oslcRepresentation, optOslcTypeURI.get());
					response = rdfResultBuilder.success(model);
				} else {
					response = rdfResultBuilder.error(String.format("Unsupported Jama type: %s", jamaItem.getType().display()));
				}
				
			} else {
				response = rdfResultBuilder.error(String.format("Unsupported GET request: %s", url));
			}
			
		} catch (AuthenticationRequired e) {
			// An authentication challenge is returned from a fresh builder and skips the logging
			// below, so the caller receives the challenge rather than an error result.
			return RdfResultBuilder.forResource(url, friend).build(e.getChallenge());
			
		} catch (Exception e) {
			// Any other failure, including lookup or conversion errors, becomes an error result
			// carrying both the message and the cause.
			response = rdfResultBuilder.error(e.getMessage(), e);
		}
		
		// The response is held as Object, so the outcome is found by pattern matching. On success
		// at debug level, the whole model is serialized with Jena's default RDF/XML writer into
		// the log.
		if (response instanceof RdfModelResult modelResult) {
			LOG.info(String.format("%s - GET %s %s Successful", SecurityContextHolder.getContext().getAuthentication().getName(), url, headers.toString()));
			if (LOG.isDebugEnabled()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				modelResult.model().write(baos);
				LOG.debug(String.format("%s - GET %s %s Returned: %s", SecurityContextHolder.getContext().getAuthentication().getName(), url, headers.toString(), baos.toString()));
			}
		} else if (response instanceof RdfErrorResult error) {
			LOG.error(String.format("%s - ERROR: %s", SecurityContextHolder.getContext().getAuthentication().getName(), error.message()), error.exception());
		}
		
		return (IRdfResult) response;
	}
	
	@Override
	public IRdfResult put(RdfModel model, Map<String, String> headers) {
		
		// The subject of the submitted model names the target item; only item URLs are handled,
		// and anything else yields "Unsupported PUT request".
		String jamaResourceURI = model.getResource().getURI();
		
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - PUT model %s %s Requested", SecurityContextHolder.getContext().getAuthentication().getName(), jamaResourceURI, headers.toString()));
		}
		
		Object response;
		RdfResultBuilder rdfResultBuilder = RdfResultBuilder.forResource(jamaResourceURI, friend);
		rdfResultBuilder.withResponse(new MockResponseView());
		IRdfResult result = null;
		
		Model jenaModel = model.getRdfModel();
		
		if (JamaUriUtils.isItemURL(jamaServerHost, jamaResourceURI)) {
			try {
				
				Integer jamaItemId = JamaUriUtils.extractItemIdFromItemUri(jamaServerHost, jamaResourceURI);
				JamaItemDTO jamaItem = jamaClient.getItem(jamaItemId);
				
				Optional<String> optOslcTypeURI = jamaTypeMappingSearchService.getOslcTypeURI(friend.getRootServicesURI(), jamaItem.getType());
				
				if (optOslcTypeURI.isPresent()) {
				
					// The current state is always rebuilt in the full RDF_XML form, so the diff
					// compares the same statement shapes that get returns for an item.
					Model currentJenaModel = convertToRdf(URI.create(jamaResourceURI), jamaItem, OslcArtifactRepresentation.RDF_XML, optOslcTypeURI.get());
					
					Model diffModel;
					
					// The statements present in the submitted model but absent from the current
					// one are additions. For example, a new triple from the item to another
					// artifact's URL leads to one createLink call. The loop depends on
					// createNewLink advancing the iterator exactly once per pass.
					diffModel = jenaModel.difference(currentJenaModel);
					StmtIterator addStatements = diffModel.listStatements();
					while (addStatements.hasNext()) {
						createNewLink(jamaResourceURI, jenaModel, jamaItemId, addStatements);
					}
					
					// The reverse diff gives removals. Only resource-valued statements whose
					// subject is the item act here, so changed literals such as the title have no
					// effect.
					diffModel = currentJenaModel.difference(jenaModel);
					StmtIterator deleteStatements = diffModel.listStatements();
					while (deleteStatements.hasNext()) {
						Statement stmt = deleteStatements.next();
						if (jamaResourceURI.equals(stmt.getSubject().getURI()) && stmt.getObject().isResource()) {
							String linkTypeURI = stmt.getPredicate().getURI();
							String targetURL = stmt.getResource().getURI();
							// Links are fetched again for each removed statement. A link matches
							// only when both its URL and the link type URI that jamaLinkService
							// derives for it equal the statement's object and predicate.
							Optional<JamaLinkDTO> optJamaLink = jamaClient.getLinks(jamaItemId).stream().filter(link -> link.url().equals(targetURL) && linkTypeURI.equals(jamaLinkService.getLinkTypeUri(link))).findAny();
							if (optJamaLink.isEmpty()) {
								rdfResultBuilder.error(String.format("Unable to retrieve link to %s with type %s in item %d", targetURL, linkTypeURI, jamaItemId));
							} else {
								jamaClient.deleteLink(jamaItemId, optJamaLink.get().id());
							}
						}
					}
					
					// The result wraps the submitted model as sent, not a fresh read from Jama.
					response = rdfResultBuilder.success(model.getRdfModel());
				
				} else {
					response = rdfResultBuilder.error(String.format("Unsupported Jama type: %s", jamaItem.getType().display()));
				}
				
			} catch (Exception e) {
				response = rdfResultBuilder.error(e.getMessage(), e);
			}
		} else {
			response = rdfResultBuilder.error(String.format("Unsupported PUT request: %s", jamaResourceURI));
		}
		
		if (response instanceof RdfModelResult) {
			LOG.info(String.format("%s - PUT model %s Successful", SecurityContextHolder.getContext().getAuthentication().getName(), jamaResourceURI, headers.toString()));
		} else if (response instanceof RdfErrorResult error) {
			LOG.error(String.format("%s - ERROR: %s", SecurityContextHolder.getContext().getAuthentication().getName(), error.message()), error.exception());
		}
		
		return (IRdfResult) response;
	}

	/**
	 * Consumes exactly one statement from the iterator. It acts only when the subject is the item,
	 * the object is a resource, and extractProjectId finds a project in the target URL; otherwise
	 * the statement is skipped. The title comes from a reification of the statement carrying
	 * dcterms:title, and "<Unnamed>" is used when there is none. The link description is built
	 * from the project id, the predicate URI and that title.
	 */
	private void createNewLink(String jamaResourceURI, Model jenaModel, Integer jamaItemId, StmtIterator addStatements) throws IOException, AuthenticationRequired {
		final Statement stmt = addStatements.next();
		if (jamaResourceURI.equals(stmt.getSubject().getURI()) && stmt.getObject().isResource()) {
			final String targetModelObjectURL = stmt.getResource().getURI();
			Optional<String> optProjectId = JamaUriUtils.extractProjectId(targetModelObjectURL);
			if (optProjectId.isPresent()) {
				Property titleProp = jenaModel.createProperty("http://purl.org/dc/terms/title");
				String modelObjectTitle;
				if (stmt.isReified()) {
					modelObjectTitle = stmt.listReifiedStatements().filterKeep(rs -> rs.hasProperty(titleProp)).mapWith(rs -> rs.getProperty(titleProp).getString()).nextOptional().orElse("<Unnamed>");
				} else {
					modelObjectTitle = "<Unnamed>";
				}
				String projectId = optProjectId.get();
				String linkTypeURI = stmt.getPredicate().getURI();
				jamaClient.createLink(jamaItemId, targetModelObjectURL, jamaLinkService.createLinkDescription(projectId, linkTypeURI, modelObjectTitle));
			}
		}
	}

	/**
	 * COMPACT yields only a title and an icon on a Compact resource. Every other representation
	 * builds the full model with identifier, title, icon, source, links and rdf:type.
	 */
	private Model convertToRdf(URI resourceURI, JamaItemDTO jamaItem, final OslcArtifactRepresentation representation, String oslcTypeURI) throws Exception {
		
		if (OslcArtifactRepresentation.COMPACT == representation) {
			Compact compact = new Compact(resourceURI);
			compact.setIcon(URI.create(jamaItem.getType().image()));
			compact.setTitle(jamaItem.getName());
			return compact.getRdfModel();
			
		} else {
			Model jenaModel = ModelFactory.createDefaultModel();
			RdfModel rdfModel = new RdfModel(resourceURI.toString(), jenaModel);
			
			// Identifier
			rdfModel.setIdentifier(String.valueOf(jamaItem.id()));
			
			// Title/Name
			rdfModel.setTitle(jamaItem.getName());
			
			// Icon
			rdfModel.setURIResourceProperty("http://open-services.net/ns/core#icon", URI.create(jamaItem.getType().image()));
			
			// The source property points back to the item's own page on the Jama server, built
			// from its project and id.
			String sourceURL = JamaUriUtils.createItemSourceURL(jamaServerHost, jamaItem.getProject(), jamaItem.id());
			rdfModel.setURIResourceProperty("http://purl.org/dc/terms/source", URI.create(sourceURL));
			
			// Links
			jamaClient.getLinks(jamaItem.id()).stream().filter(jamaLinkService).forEach(link -> {
				// jamaLinkService acts as a filter, so only links it accepts appear, each with the
				// type URI, target URL and title it derives.
				rdfModel.addLink(jamaLinkService.getLinkTypeUri(link), link.url(), jamaLinkService.getLinkTitle(link));
			});
			
			// Add RDF Type
			rdfModel.addType(oslcTypeURI);
			
			return jenaModel;
		}
	}
	
	/**
	 * Folders are skipped. Each remaining project becomes a service provider whose URL and
	 * identifier come from the project id. For example, a project named Demo with id 12 and key DM
	 * is described as "Demo (id: 12, projectKey: DM)".
	 */
	private Model getCatalog(URI resourceURI) throws Exception {
		final ServiceProviderCatalog catalog = new ServiceProviderCatalog(resourceURI);
		jamaClient.getProjects().stream().filter(jamaProject -> !jamaProject.isFolder()).forEach(jamaProject -> {
			
			final String uri = JamaUriUtils.createServiceProviderURL(jamaServerHost, jamaProject.id());
			
			final ServiceProvider sp = catalog.addServiceProvider(uri);
			sp.setTitle(String.valueOf(jamaProject.name()));
			sp.setDescription(String.format("%s (id: %s, projectKey: %s)", jamaProject.name(), jamaProject.id(), jamaProject.projectKey()));
			sp.setIdentifier(String.valueOf(jamaProject.id()));			
		});
		
		return catalog.getRdfModel();
	}
	
	/**
	 * The model holds only the provider's URI; no services are added here.
	 */
	private Model getServiceProvider(URI resourceURI) throws Exception {
		ServiceProvider serviceProvider = new ServiceProvider(resourceURI);
		return serviceProvider.getRdfModel();
	}

	/**
	 * A fixed view attached to every builder in get and put: status 200, no headers, and a null
	 * body, since results come from the Jama client rather than from a raw HTTP exchange.
	 */
	private final class MockResponseView implements IRdfRestClient.IHttpResponseView {
		@Override
		public int getStatusCode() {
			return HttpStatus.SC_OK;
		}

		@Override
		public boolean containsHeader(String name) {
			return false;
		}

		@Override
		public Header[] getHeaders(String name) {
			return new Header[0];
		}

		@Override
		public Optional<? extends Header> getFirstHeader(String name) {
			return Optional.empty();
		}

		@Override
		public Optional<? extends Header> getLastHeader(String name) {
			return Optional.empty();
		}

		@Override
		public Header[] getAllHeaders() {
			return new Header[0];
		}

		@Override
		public byte[] getBody() {
			return null;
		}
	}
}
