/*
 * Serves the OSLC endpoints under /oslc/model for the model objects of one project, using the
 * repository, the link DAO and the URI provider shared through the constructor-injected fields.
 * The query endpoint lexes and parses oslc.where with the ANTLR classes, turns the parse tree into
 * a compound term with a predicate producer taken from its factory, runs that term through an
 * OslcQueryProcessor, and wraps the matching rows in an LDP basic container. Three GET handlers
 * share one object path and are told apart only by the media type they produce: an HTML redirect,
 * the full RDF graph with Last-Modified or ETag headers, and an OSLC compact document. The PUT
 * handler compares the sent graph with the stored one, turns the differences into link additions
 * and deletions, and applies them under a model lock before answering with the compact document.
 * Each object handler first confirms that the object belongs to the project and only then checks
 * the caller's access level.
 */
package fr.brarivan.perseus.server.oslc.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAccessibleProjectSearchService;
import fr.brarivan.oslc.query.where.OQCompoundTerm;
import fr.brarivan.oslc.query.where.OslcQueryWhereClauseLexer;
import fr.brarivan.oslc.query.where.OslcQueryWhereClauseParser;
import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.common.services.api.ILabelProvider;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.infra.util.ModelObjectAndLinksDAO;
import fr.brarivan.perseus.server.oslc.api.ILinkDeletion;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkService;
import fr.brarivan.perseus.server.oslc.api.LinkAddition;
import fr.brarivan.perseus.server.oslc.api.LinkDeletionByUrl;
import fr.brarivan.perseus.server.oslc.api.ModelObjectLinkChanges;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateModelObjectOslcLinksInput;
import fr.brarivan.perseus.server.oslc.configuration.OslcProperties;
import fr.brarivan.perseus.server.oslc.query.OQPredicateProducer;
import fr.brarivan.perseus.server.oslc.query.sql.OslcQueryProcessor;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.Compact;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.Preview;
import fr.brarivan.perseus.server.oslc.resources.ModelObjectResourceProvider;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.api.IModelLockService;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CodePointCharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.jena.datatypes.xsd.XSDDateTime;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.riot.RDFFormat;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;

/**
 * OSLC Model Controller.
 * 
 * Provides:
 * <ul>
 * <li>Query on model objects with oslc.where</li>
 * <li>Get ModelObject Resource</li>
 * <li>Get OSLC Compact resource</li>
 * <li>Update of the traceability links of a ModelObject Resource</li>
 * </ul>
 */
@Controller
@RequestMapping("/oslc/model")
public class OslcModelController {
	private static final Logger LOGGER = LoggerFactory.getLogger(OslcModelController.class);

	private final IAccountSearchService accountSearchService;

	private final IModelObjectRepository modelObjectRepository;

	private final IAccessibleProjectSearchService accessibleProjectSearchService;

	private final IOslcLinkService oslcLinkService;

	private final IModelLockService modelLockService;

	private final ModelObjectAndLinksDAO moAndLinksDAO;

	/**
	 * The query endpoint asks this factory for a producer on each call, so the predicate producer
	 * is never held as a field of this controller.
	 */
	private final ObjectFactory<OQPredicateProducer> predicateProducerFactory;

	private final ILabelProvider<IModelObject> modelObjectLabelProvider;

	private final IProjectAccessLevelService projectAccessLevelService;

	private final IProjectEditingContextService projectEditingContextService;

	/**
	 * Builds the ABOUT, ICON, PREVIEW_LARGE, PREVIEW_SMALL and SERVICE_PROVIDER URIs used in every
	 * response; the qualifier selects the OSLC-specific provider bean.
	 */
	private final IUriProvider uriProvider;

	private final OslcProperties oslcProperties;

	public OslcModelController(IAccountSearchService accountSearchService,
			IModelObjectRepository modelObjectRepository,
			IAccessibleProjectSearchService accessibleProjectSearchService, IOslcLinkService oslcLinkService,
			IModelLockService modelLockService, ModelObjectAndLinksDAO moAndLinksDAO,
			ObjectFactory<OQPredicateProducer> predicateProducerFactory,
			ILabelProvider<IModelObject> modelObjectLabelProvider,
			IProjectAccessLevelService projectAccessLevelService,
			IProjectEditingContextService projectEditingContextService, @Qualifier("oslcUriProvider") IUriProvider uriProvider,
			OslcProperties oslcProperties) {
		// Every dependency is checked with requireNonNull, so a missing bean makes construction
		// fail with a NullPointerException instead of failing later inside a request.
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
		this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
		this.accessibleProjectSearchService = Objects.requireNonNull(accessibleProjectSearchService);
		this.oslcLinkService = Objects.requireNonNull(oslcLinkService);

		this.modelLockService = Objects.requireNonNull(modelLockService);
		this.moAndLinksDAO = Objects.requireNonNull(moAndLinksDAO);
		this.predicateProducerFactory = Objects.requireNonNull(predicateProducerFactory);
		this.modelObjectLabelProvider = Objects.requireNonNull(modelObjectLabelProvider);
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
		this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
		this.uriProvider = Objects.requireNonNull(uriProvider);
		this.oslcProperties = Objects.requireNonNull(oslcProperties);
	}

	/** 
	 * OSLC Query endpoint. Returns an LDP basic container with the model objects matching oslc.where, or a
	 * 501 Not Implemented response when no oslc.where is given.
	 */
	@PreAuthorize("isAuthenticated()")
	@GetMapping(path = "{projectId}/q", produces = { "application/rdf+xml", "application/xml", "text/xml",
			"text/turtle" })
	public ResponseEntity<Model> oslcQuery(@PathVariable String projectId,
			@RequestParam(name = "oslc.where", defaultValue = "") String oslcWhere,
			@RequestParam(name = "oslc.searchTerms", defaultValue = "") String oslcSearchTerms,
			@RequestParam(name = "oslc.orderBy", defaultValue = "") String oslcOrderBy,
			@RequestParam(name = "oslc.select", defaultValue = "*") String oslcSelect,
			@RequestParam(name = "oslc.prefix", defaultValue = "") String oslcPrefixes,
			@RequestParam(name = "oslc.paging", defaultValue = "false") String oslcPaging,
			@RequestParam(name = "oslc.pageSize", defaultValue = "0") String oslcPageSize,
			HttpServletRequest req, HttpServletResponse resp) throws IOException {

		// The guard skips the string concatenation of the seven parameters when debug logging is
		// off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("oslc.select=" + oslcSelect);
			LOGGER.debug("oslc.searchTerms=" + oslcSearchTerms);
			LOGGER.debug("oslc.orderBy=" + oslcOrderBy);
			LOGGER.debug("oslc.where=" + oslcWhere);
			LOGGER.debug("oslc.prefix=" + oslcPrefixes);
			LOGGER.debug("oslc.paging=" + oslcPaging);
			LOGGER.debug("oslc.pageSize=" + oslcPageSize);			
		}

		// The name comes from the current authentication, which the isAuthenticated() rule
		// guarantees is present; it only labels the log lines of this handler.
		String authName = SecurityContextHolder.getContext().getAuthentication().getName();
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("%s - OSLC Query submitted with oslc.where = %s", authName, oslcWhere));
		}

		// 404 NotFound if we don't know this project.
		if (!accessibleProjectSearchService.existsById(projectId)) {
			// The project check comes first, so an unknown project yields 404 even when oslc.where
			// is missing.
			throw new ResponseStatusException(HttpStatus.NOT_FOUND);

		} else if (oslcWhere != null && !oslcWhere.isBlank()) {
			// Use the VisitorAdapter
			// and retrieve the result with getCompoundTerm() method.
	        // parse the OSLC Where parameter into a parse tree
			CodePointCharStream input = CharStreams.fromString(oslcWhere);

	        // create a lexer that feeds off the input CharStream
	        OslcQueryWhereClauseLexer lexer = new OslcQueryWhereClauseLexer(input);

	        // create a buffer of tokens pulled from the lexer
	        CommonTokenStream tokens = new CommonTokenStream(lexer);

	        // create a parser that feeds off the tokens buffer
			OslcQueryWhereClauseParser parser = new OslcQueryWhereClauseParser(tokens);
	        // where() is the parser's entry rule for the whole clause; the returned tree is what
	        // the producer visits.
	        ParseTree tree = parser.where();

			// walk the tree created during the parse, trigger callbacks
	        OQPredicateProducer predicateProducer = predicateProducerFactory.getObject();
	        // The visit must complete before getCompoundTerm is read, because the term is taken
	        // from the producer after the walk.
	        predicateProducer.visit(tree);
	        OQCompoundTerm whereCompoundTerm = predicateProducer.getCompoundTerm();

			// The processor combines the OSLC configuration, the parsed term and the DAO; the rows
			// it finds are fetched later in getListOfResourcesResponseInfo.
			OslcQueryProcessor queryProcessor = new OslcQueryProcessor(oslcProperties, whereCompoundTerm, moAndLinksDAO);

			// The request URL becomes the container's own URI inside the returned graph.
			Model result = getListOfResourcesResponseInfo(projectId, oslcPrefixes, queryProcessor, req);
			HttpHeaders headers = new HttpHeaders();
			// The Link header declares the response to be both an LDP BasicContainer and an LDP
			// Resource, matching the container built in the graph.
			headers.add("Oslc-Core-Version", "2.0");
			headers.add("Link",
					"<http://www.w3.org/ns/ldp#BasicContainer>; rel=\"type\",<http://www.w3.org/ns/ldp#Resource>; rel=\"type\"");

			ResponseEntity<Model> res = new ResponseEntity<>(result, headers, HttpStatus.OK);
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("%s - OSLC Query submitted with oslc.where = %s successful", authName,
						oslcWhere));
			}

			return res;

		} else { // 501 Not implemented - queries without oslc.where are not supported
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format(
						"%s - OSLC Query submitted with unsupported parameters returns 501 Not Implemented", authName));
			}

			// Reached when oslc.where is null, empty (its default) or only whitespace; the 501
			// response carries no body and no OSLC headers.
			return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
		}
	}

	/**
	 * HTML redirection of a model object resource to its editor page
	 * /projects/{projectId}/edit/{representationId}.
	 */
	@PreAuthorize("isAuthenticated()")
	@GetMapping(path = "/{projectId}/{modelId}/{objectId}", produces = { "text/html" })
	public void modelObjectHtmlRedirect(@PathVariable String projectId, @PathVariable long modelId,
			@PathVariable String objectId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// 404 NotFound if we don't know this model object resource at all.
		modelObjectRepository.findByIdAndProjectId(new ModelObjectID(modelId, objectId), projectId)
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));

		// Runs only after the lookup above succeeded, so an unknown object gives 404 before the
		// READ level is checked.
		projectAccessLevelService.checkAccessLevel(projectId, "READ");

		// The redirect target joins the project id with the representation id that
		// PerseusRepresentationUtils derives from the model id and object id.
		resp.sendRedirect("/projects/" + projectId + "/edit/"
				+ PerseusRepresentationUtils.toModelObjectRepId(modelId, objectId));
	}
	
	/**
	 * GET the RDF representation of a model object and its links, with Last-Modified and ETag headers.
	 */
	@PreAuthorize("isAuthenticated()")
	@GetMapping(path = "/{projectId}/{modelId}/{objectId}", produces = { "application/rdf+xml", "application/xml",
			"text/xml", "text/turtle" })
	@ResponseBody
	public ResponseEntity<Model> modelObject(@PathVariable String projectId, @PathVariable long modelId,
			@PathVariable String objectId, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("%s - GET ModelObject representation projectId='%s', modelId=%d, objectId='%s'",
					SecurityContextHolder.getContext().getAuthentication().getName(), projectId, modelId, objectId));
		}
		
		// Logs one line per header name followed by each of its values with a trailing comma, for
		// example "accept text/turtle, ".
		if (LOGGER.isDebugEnabled()) {
			req.getHeaderNames().asIterator().forEachRemaining(h -> {
				StringBuilder sb = new StringBuilder();
				sb.append(h).append(' ');
				req.getHeaders(h).asIterator().forEachRemaining(header -> {
					sb.append(header).append(", ");
				});
				LOGGER.debug(sb.toString());
			});
		}
		
		// 404 NotFound if we don't know this model object resource at all.
		modelObjectRepository.findByIdAndProjectId(new ModelObjectID(modelId, objectId), projectId)
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));

		// Same order as the HTML redirect: existence first, then the READ level.
		projectAccessLevelService.checkAccessLevel(projectId, "READ");

		HttpHeaders headers = new HttpHeaders();
		headers.add("Oslc-Core-Version", "2.0");

		// The DAO load can still come back empty, either because no row is found or because its
		// JSON could not be processed, and both cases answer 404.
		Model rdfModel = loadModelObjectWithLinks(projectId, modelId, objectId)
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));

		// Compute ETag for rdfModel if it doesn't have a modified predicate
		URI moAboutURI = uriProvider.getURI(new BasicModelObjectID(projectId, modelId, objectId), IUriProvider.UriKind.ABOUT);
		// createResource only yields a handle on the about URI and adds no triple; getProperty
		// then returns one dcterms:modified statement of that subject, or null if there is none.
		Resource resMO = rdfModel.createResource(moAboutURI.toString());
		Property propModified =  rdfModel.createProperty("http://purl.org/dc/terms/", "modified");
		Statement stmtModified = rdfModel.getProperty(resMO, propModified);
		if (stmtModified != null) {			
			// Use dcterms:modified for the Last-Modified and ETag headers
			XSDDateTime xdt = (XSDDateTime)stmtModified.getLiteral().getValue();
			// The pattern gives the HTTP date form: abbreviated weekday, two-digit day,
			// abbreviated month, four-digit year, HH:MM:SS and the literal GMT; Locale.US keeps
			// the day and month names in English.
			headers.add(HttpHeaders.LAST_MODIFIED, String.format(Locale.US, "%1$ta, %1$td %1$tb %1$tY %1$tT GMT", xdt.asCalendar()));
			// The weak ETag quotes the lexical form of the same modified literal, so it changes
			// exactly when dcterms:modified changes.
			headers.add(HttpHeaders.ETAG, String.format("W/\"%s\"", stmtModified.getLiteral().getString()));
		} else {
			// Without a modified date the ETag is a SHA-1 digest of the graph serialized as plain
			// RDF/XML, rendered as 40 hex characters by bytesToHex.
			try (ByteArrayOutputStream bos = new ByteArrayOutputStream(1024)) {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				RDFDataMgr.write(bos, rdfModel, RDFFormat.RDFXML_PLAIN);
				bos.flush();
				byte[] digest = md.digest(bos.toByteArray());
				headers.add(HttpHeaders.ETAG, String.format("W/\"%s\"", bytesToHex(digest)));
			} catch (NoSuchAlgorithmException e) {}
		}

		return new ResponseEntity<>(rdfModel, headers, HttpStatus.OK);
	}
	
	/**
	 * GET a compact resource
	 */
	@PreAuthorize("isAuthenticated()")
	@GetMapping(path = "{projectId}/{modelId}/{objectId}", produces = { "application/x-oslc-compact+xml" })
	@ResponseBody
	public ResponseEntity<Model> compactModelObject(@PathVariable String projectId, @PathVariable long modelId,
			@PathVariable String objectId, HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format(
					"%s - GET compact ModelObject representation projectId='%s', modelId=%d, objectId='%s'",
					SecurityContextHolder.getContext().getAuthentication().getName(), projectId, modelId, objectId));
		}

		// Vary * marks the response as depending on more than the request headers.
		HttpHeaders headers = new HttpHeaders();
		headers.add("Oslc-Core-Version", "2.0");
		headers.add(HttpHeaders.CONTENT_TYPE, "application/x-oslc-compact+xml");
		headers.add(HttpHeaders.VARY, "*");

		// The object itself is kept here because its name and icon feed the compact document.
		IModelObject mo = modelObjectRepository.findByIdAndProjectId(new ModelObjectID(modelId, objectId), projectId)
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));

		// READ level is checked after the 404 lookup, in the same order as the other GET handlers.
		projectAccessLevelService.checkAccessLevel(projectId, "READ");

		BasicModelObjectID moid = new BasicModelObjectID(projectId, modelId, objectId);

		// The compact resource is identified by the same ABOUT URI as the full representation.
		Compact result = new Compact(uriProvider.getURI(moid, IUriProvider.UriKind.ABOUT));
		result.setIcon(uriProvider.getURI(mo, IUriProvider.UriKind.ICON));
		// A null or blank object name falls back to the label provider's name, so the title is
		// never taken from an empty name.
		String title = mo.getName(); 
		if (title == null || title.isBlank()) {
			title = modelObjectLabelProvider.getName(mo);
		}
		result.setTitle(title);

		// The large preview has size hints of 1024 by 800 pixels and the small one 800 by 600,
		// each pointing at its own preview URI kind.
		Preview preview = result.addLargePreview();
		preview.setDocument(uriProvider.getURI(moid, IUriProvider.UriKind.PREVIEW_LARGE));
		preview.setHintWidth("1024px");
		preview.setHintHeight("800px");

		preview = result.addSmallPreview();
		preview.setDocument(uriProvider.getURI(moid, IUriProvider.UriKind.PREVIEW_SMALL));
		preview.setHintWidth("800px");
		preview.setHintHeight("600px");

		// The compact object is answered as its RDF model under the compact media type set above.
		return new ResponseEntity<>(result.getRdfModel(), headers, HttpStatus.OK);
	}

	/** 
	 * Update OSLC Resource relationships by resending the whole graph of Traceability Links.
	 * 
	 * If the current document contains a triple that does not exist in the request graph, then
	 * we remove it from the model.
	 * If the request graph contains a triple that does not exist in the current document, then
	 * we add it to the model.
	 *
	 * On success the compact representation is returned; HTTP error codes are sent back in case
	 * of failures (403, 404, 409 and 503).
	 */
	@PreAuthorize("isAuthenticated()")
	@PutMapping(path = "{projectId}/{modelId}/{objectId}", produces = { "text/xml", "application/xml", "application/rdf+xml",
			"application/x-oslc-compact+xml" })
	@CrossOrigin
	@Transactional
	public ResponseEntity<Model> putModelObject(@PathVariable String projectId, @PathVariable long modelId,
			@PathVariable String objectId, HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// The authenticated name is used both in the logs and to find the account below.
		String authName = SecurityContextHolder.getContext().getAuthentication().getName();
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format(
					"%s - PUT ModelObject (update Traceability Links) projectId='%s', modelId=%d, objectId='%s'.",
					authName, projectId, modelId, objectId));
		}
		
		IModelObject mo = modelObjectRepository.findByIdAndProjectId(new ModelObjectID(modelId, objectId), projectId)
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));

		// Editing links needs WRITE, unlike the READ level of the GET handlers.
		projectAccessLevelService.checkAccessLevel(projectId, "WRITE");

		// An unknown account and a deactivated account both end in 403; only the deactivated case
		// is logged as a warning.
		Account account = accountSearchService.findByUsername(authName)
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.FORBIDDEN));
		if (!account.isEnabled()) {
			LOGGER.warn(String.format("%s - PUT ModelObject (update Traceability Links) projectId='%s', modelId=%d, objectId='%s' FORBIDDEN, account deactivated.", authName, projectId, modelId, objectId));
			throw new ResponseStatusException(HttpStatus.FORBIDDEN);
		} 

		// The stored graph is built the same way as for GET, so the two graphs can be compared
		// triple by triple.
		Model current = loadModelObjectWithLinks(projectId, modelId, objectId)
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));

		Model model = ModelFactory.createDefaultModel();
		// Model.read with only a stream and a base URI parses the body as RDF/XML, resolving
		// relative URIs against the request URL.
		model.read(req.getInputStream(), req.getRequestURL().toString());

		URI about = uriProvider.getURI(new BasicModelObjectID(projectId, modelId, objectId), IUriProvider.UriKind.ABOUT);

		// Triples sent but not stored become additions; e.g. stored (about, p, A),(about, p, B)
		// and sent (about, p, B),(about, p, C) give addition C here and deletion A below.
		Model diffModel = model.difference(current);
		List<LinkAddition> additions = computeAdditions(about, diffModel);
		// The reverse difference gives triples stored but absent from the request; literal-valued
		// ones such as dcterms:modified are dropped by computeDeletions, so only links are
		// deleted.
		diffModel = current.difference(model);
		List<ILinkDeletion> deletions = computeDeletions(diffModel, about);
		ModelObjectLinkChanges changes = new ModelObjectLinkChanges(modelId, mo.getUid(), mo.getName(), true, additions, deletions);
		// Each update gets a fresh random id; if the project has no editing context, orElseThrow
		// fails with NoSuchElementException.
		UpdateModelObjectOslcLinksInput input = new UpdateModelObjectOslcLinksInput(UUID.randomUUID(),
				projectEditingContextService.getEditingContextId(projectId).orElseThrow(), changes);
		try {
			// The link update runs while the model's lock is held; an ErrorPayload result is
			// turned into 409 Conflict carrying its message.
			IPayload result = modelLockService.lockAndRun(input.modelId(), input, oslcLinkService::updateModelObjectLinks);
			if (result instanceof ErrorPayload) {
				ErrorPayload ep = (ErrorPayload)result;
				LOGGER.warn(String.format("FAILED PUT on model object %d - %s: %s", modelId, objectId, ep.message()));
				throw new ResponseStatusException(HttpStatus.CONFLICT, ep.message());
			}
		} catch (TimeoutException | InterruptedException e) {
			// The interrupt flag is restored before answering, so the thread still reports the
			// interruption; both a lock timeout and an interruption give 503.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, e.getMessage());
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("END   PUT on model object %d - %s", modelId, objectId));		
		}

		// The answer is the compact document, built by calling the GET handler again, which
		// repeats the existence and READ checks.
		return compactModelObject(projectId, modelId, objectId, req, resp);
	}

	/**
	 * Keeps only statements whose subject is the object's ABOUT URI and whose object is a
	 * resource; each one becomes a deletion keyed by predicate URI and target URI.
	 */
	private List<ILinkDeletion> computeDeletions(Model diffModel, URI about) {
		List<ILinkDeletion> deletions = new ArrayList<>();
		diffModel.listStatements().forEachRemaining(stmt -> {
			if (about.toString().equals(stmt.getSubject().getURI())) {
				RDFNode obj = stmt.getObject();
				if (obj.isResource()) {
					Resource objRes = obj.asResource();
					String objUri = objRes.getURI();
					LinkDeletionByUrl deletion = new LinkDeletionByUrl(URI.create(stmt.getPredicate().getURI()), objUri);
					deletions.add(deletion);
				}
			}
		});
		return deletions;
	}

	/**
	 * Uses the same subject and resource filter as computeDeletions, and additionally reads an
	 * optional title for each new link.
	 */
	private List<LinkAddition> computeAdditions(URI about, Model diffModel) {
		Property propDctermsTitle = diffModel.createProperty("http://purl.org/dc/terms/", "title");

		List<LinkAddition> additions = new ArrayList<>();

		diffModel.listStatements().forEachRemaining(stmt -> {
			if (about.toString().equals(stmt.getSubject().getURI())) {
				RDFNode obj = stmt.getObject();
				if (obj.isResource()) {
					Resource objRes = obj.asResource();
					String objUri = objRes.getURI();
					String title = null;
					try {
						// The title is the dcterms:title literal attached to the statement's
						// reification; a missing or non-literal title throws, and the catch leaves
						// the title null.
						title = stmt.getStatementProperty(propDctermsTitle).getLiteral().getString();
					} catch (RuntimeException e) {
						// no title available for this link
					}
					LinkAddition addition = new LinkAddition(URI.create(stmt.getPredicate().getURI()), objUri, title);
					additions.add(addition);
				}
			}
		});

		return additions;
	}

	/**
	 * Query OSLC RL mentioned resources of type ModelObject. It creates a minimal RDF model containing the OSLC Resource instances of type ModelObject specified in the query.
	 * @param projectId the id of the project
	 * @param oslcPrefixes the list of prefixes for namespaces. List of prefix=namespace separated by a comma, eg. prefix1=&lt;namespace1&gt;,prefix2=&lt;namespace2&gt;
	 * @param queryProcessor OSLC Query processor loaded with the OSLC Where compound term
	 * @param req the http servlet request. Used to get the server URL.
	 * @return an RDF Model containing instances mentioned in the OSLCQuery       
	 * @throws JsonMappingException
	 * @throws JsonProcessingException
	 */
	private Model getListOfResourcesResponseInfo(String projectId, String oslcPrefixes,
			OslcQueryProcessor queryProcessor, HttpServletRequest req)
			throws JsonMappingException, JsonProcessingException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("RUNNING oslcQuery: Needs MoExtRes lookup"));
		}

		// A blank oslc.prefix leaves the processor's namespace map exactly as it was built.
		if (!oslcPrefixes.isBlank()) {
			queryProcessor.setNsURIsByPrefix(extractPrefixes(oslcPrefixes));
		}

		// One row per matching model object, including its links, for the given project.
		List<ModelObjectAndLinksDAO.ModelObjectAndLinksRow> linkList = queryProcessor.getRelatedModelObjects(projectId);
		
		Model result = ModelFactory.createDefaultModel();
		// The prefix bindings only shorten the serialized output; they add no triples.
		result.setNsPrefix("ldp", "http://www.w3.org/ns/ldp#");
		result.setNsPrefix("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		result.setNsPrefix("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
		result.setNsPrefix("dcterms", "http://purl.org/dc/terms/");
		result.setNsPrefix("oslc", "http://open-services.net/ns/core#");
		result.setNsPrefix("oslc_am", "http://open-services.net/ns/am#");
		result.setNsPrefix("jts_dm", "http://jazz.net/ns/dm/linktypes#");


		Property pRdfType = result.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
		Property pLdpMembershipResource = result.createProperty("http://www.w3.org/ns/ldp#membershipResource");
		Property pLdpHasMemberRelation = result.createProperty("http://www.w3.org/ns/ldp#hasMemberRelation");
		Property pLdpContains = result.createProperty("http://www.w3.org/ns/ldp#contains");
		Property pRdfsMember = result.createProperty("http://www.w3.org/2000/01/rdf-schema#member");

		Resource containerType = result.createResource("http://www.w3.org/ns/ldp#BasicContainer");

		Resource container = result.createResource(req.getRequestURL().toString());

		// The container is typed ldp:BasicContainer, names itself as membership resource and uses
		// rdfs:member as member relation, so each member is listed below both ways.
		container.addProperty(pRdfType, containerType);
		container.addProperty(pLdpMembershipResource, container);
		container.addProperty(pLdpHasMemberRelation, pRdfsMember);
		
		// One provider, rooted at the project's service provider URI, is reused for every row.
		ModelObjectResourceProvider moResProv = new ModelObjectResourceProvider(projectId, uriProvider.getURI(projectId, IUriProvider.UriKind.SERVICE_PROVIDER), uriProvider);
		for (ModelObjectAndLinksDAO.ModelObjectAndLinksRow row : linkList) {
			// Each row writes its own triples into the shared result before the container is
			// linked to it.
			moResProv.populateRdfModel(result, row);
			
			BasicModelObjectID moid = new BasicModelObjectID(projectId, row.getModelUid(), row.getUid());
			URI moURI = uriProvider.getURI(moid, IUriProvider.UriKind.ABOUT);

			Resource amRes = result.createResource(moURI.toString());
			// The object's ABOUT URI is added as both ldp:contains and rdfs:member; with no rows
			// the container keeps only its three own statements.
			container.addProperty(pLdpContains, amRes);
			container.addProperty(pRdfsMember, amRes);
		}

		return result;
	}

	/**
	 * Extract prefixes as a Map from prefix to namespace URI. The surrounding brackets of the
	 * namespace URI are removed and the namespace URI is unescaped.
	 * 
	 * Example :
	 * oslcPrefixes = "oslc_am=<http://open-services.net/ns/am#>,dcterms=<http://purl.org/dc/terms/>,foaf=<http://xmlns.com/foaf/0.1/>"
	 * will return a Map
	 * [[prefix = "oslc_am", Namespace = "http://open-services.net/ns/am#"],[prefix = "dcterms", Namespace = "http://purl.org/dc/terms/"], [prefix = "foaf", Namespace = "http://xmlns.com/foaf/0.1/"]]
	 * 
	 * Mappings without a prefix or without a namespace are ignored.
	 */
	private Map<String, String> extractPrefixes(String oslcPrefixes) {
		// Entries are separated by commas and are not trimmed, so spaces around an entry stay part
		// of the prefix or the namespace.
		String[] split = oslcPrefixes.split(",");

		// Insertion order follows the input; a prefix given twice keeps the later namespace.
		Map<String, String> prefixes =  new LinkedHashMap<>();
 
		for (String prefMapping : split) {
			// Split on the first '=' so that the namespace URI may contain '='
			int index = prefMapping.indexOf('=');
			// index > 0 rejects an empty prefix and index + 1 < length rejects an empty namespace,
			// so "=<x>" and "a=" are both skipped.
			if (index > 0 && (index + 1) < prefMapping.length()) {
				String pref = prefMapping.substring(0, index);
				String uri =  prefMapping.substring(index + 1);
				// unquote & unescape
				if (uri.length() >= 2 && uri.startsWith("<") && uri.endsWith(">")) {
					uri = uri.substring(1, uri.length() - 1);
				}
				// Unescaping turns a doubled backslash into one and a backslash-escaped closing
				// bracket into a plain closing bracket.
				uri = uri.replace("\\\\", "\\")
						.replace("\\>", ">");
				prefixes.put(pref, uri);
			}
		}

		return prefixes;
	}

	/**
	 * Turns each byte into two lowercase hex digits, so the 20-byte SHA-1 digest becomes 40
	 * characters.
	 */
	private static String bytesToHex(byte[] hash) {
	    StringBuilder hex = new StringBuilder();
	    for (int i = 0; i < hash.length; i++) {
	    	// Masking with 0xff stops sign extension: byte -1 becomes 255, i.e. "ff", not
	    	// "ffffffff".
	    	String hs = Integer.toHexString(0xff & hash[i]);
	    	// One-digit values are left-padded, e.g. byte 10 gives "a" and is written as "0a".
	    	if (hs.length() == 1)
	    		hex.append('0');
	    	hex.append(hs);
	    }
	    return hex.toString();
	}

	/**
	 * Load a model object and its links and creates an RDF Model.
	 * 
	 * @param projectId the id of the project
	 * @param modelId the id of the model
	 * @param objectId the id of the resource inside the model
	 * @return an RDF Model containing the model object and its links
	 */
	private Optional<Model> loadModelObjectWithLinks(String projectId, long modelId, String objectId) {
		// Load the model object and its links
		Optional<ModelObjectAndLinksDAO.ModelObjectAndLinksRow> result = moAndLinksDAO.loadModelObjectAndLinks(projectId, modelId, objectId);

		// Process result (project the data in the target format)
		return result.map(row -> {
			// A fresh graph is built for each load, so callers can modify or compare it without
			// touching any other graph.
			Model rdfModel = ModelFactory.createDefaultModel();
			try {
				// The provider is rooted at the project's service provider URI, as in the query
				// container.
				ModelObjectResourceProvider morProvider = createMOResourceProvider(projectId);
				morProvider.populateRdfModel(rdfModel, row);
				return rdfModel;
			} catch (JsonProcessingException e) {
				// Returning null from map makes the Optional empty, so a JSON failure reaches the
				// callers as 404 and is visible only in this log.
				LOGGER.error("Could not process JSON contained in database", e);
				return null;
			}
		});
	}

	/**
	 * The annotation silences the unclosed-resource warning for the returned provider, which
	 * loadModelObjectWithLinks uses without closing.
	 */
	@SuppressWarnings("resource")
	private ModelObjectResourceProvider createMOResourceProvider(String projectId) {
		return new ModelObjectResourceProvider(projectId,
				uriProvider.getURI(projectId, IUriProvider.UriKind.SERVICE_PROVIDER), uriProvider);
	}
}
