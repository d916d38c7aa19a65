/*
 * Turns one model-object row, read together with its links, into RDF statements added to a
 * caller-supplied Jena model. populateRdfModel creates the subject from the object's ABOUT URI and
 * then adds its resource shape, title and label, OSLC type, source, identifier, service provider
 * and metaclass name. It follows these with the attributes parsed from the row's JSON, the model
 * id, the parent, the outgoing references and the link rows. Object URIs come from the
 * IUriProvider and the project id given at construction. Several rows can share one model, because
 * prefixes are bound only when not yet present.
 */
package fr.brarivan.perseus.server.oslc.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.dto.RefName;
import fr.brarivan.perseus.server.infra.util.ModelObjectAndLinksDAO;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.datatypes.xsd.impl.XMLLiteralType;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.ReifiedStatement;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides an OSLC Resource from a model object dto
 */
public class ModelObjectResourceProvider {

	/**
	 * Prefix for Perseus' namespace
	 */
	public static final String PERSEUS_PREFIX = "pers";
	/**
	 * Namespace for properties named after metamodel attributes and references, as opposed to the
	 * fixed pers properties modelId and parent.
	 */
	public static final String PERSEUS_MM_PREFIX = "pers_mm";

	public static final String PERSEUS_NSURI = "http://www.brarivan.fr/perseus#";
	public static final String PERSEUS_MM_NSURI = "http://www.brarivan.fr/perseus/mm#";

	public static final String ARG_METAMODEL_ID = "{mmId}"; //$NON-NLS-1$
	public static final String ARG_METACLASS_NAME = "{metaclassName}"; //$NON-NLS-1$
	public static final String ARG_OBJ_ID = "{objId}"; //$NON-NLS-1$
	public static final String ARG_MODEL_ID = "{modelId}"; //$NON-NLS-1$
	public static final String ARG_PRJ_ID = "{prjId}"; //$NON-NLS-1$
	private static final Logger LOGGER = LoggerFactory.getLogger(ModelObjectResourceProvider.class);

	/**
	 * Object of the oslc:serviceProvider statement on every resource this provider writes.
	 */
	private final URI serviceProvider;
	private final String projectId;
	private final IUriProvider uriProvider;

	public ModelObjectResourceProvider(String projectId, URI serviceProvider,
			IUriProvider uriProvider) {

		this.projectId = Objects.requireNonNull(projectId);
		this.serviceProvider = Objects.requireNonNull(serviceProvider);
		this.uriProvider = Objects.requireNonNull(uriProvider);
	}

	/**
	 * Will populate an existing jena model with the resource matching a specific modelAndLinkRow
	 */
	public Resource populateRdfModel(Model rdfModel, ModelObjectAndLinksDAO.ModelObjectAndLinksRow row)
			throws JsonMappingException, JsonProcessingException {
		// 1. Create model object MO and set prop rdf:about
		long modelId = row.getModelUid();
		// This ABOUT URI is the subject of every statement below; the parent and references are
		// resolved through the same URI kind, so they point at resources described the same way.
		URI about = uriProvider
				.getURI(new BasicModelObjectID(projectId, modelId, row.getUid()), IUriProvider.UriKind.ABOUT);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("START populateRdfModel for model object %s '%s' in model %d", //$NON-NLS-1$
					row.getUid(), row.getName(), modelId));
		}

		// Adding (or ensuring) namespace mappings
		ensureNsPrefixMapping(rdfModel, PERSEUS_PREFIX, PERSEUS_NSURI);
		ensureNsPrefixMapping(rdfModel, PERSEUS_MM_PREFIX, PERSEUS_MM_NSURI);
		Resource result = rdfModel.createResource(about.toString());

		// 2. SET oslc:resourceShape
		BasicModelObjectID moID = new BasicModelObjectID(projectId, modelId, row.getUid());

		// The shape URI depends only on the metaclass, so every object of one metaclass points at
		// a single shared shape resource.
		URI rsURI = uriProvider.getURI(row.getMetaclassUid(), IUriProvider.UriKind.RESOURCE_SHAPE);
		Resource rsRes = rdfModel.createResource(rsURI.toString());

		rdfModel.add(result, rdfModel.createProperty("http://open-services.net/ns/core#resourceShape"), rsRes); //$NON-NLS-1$
		ensureNsPrefixMapping(rdfModel, "oslc", "http://open-services.net/ns/core#"); //$NON-NLS-1$ //$NON-NLS-2$

		// 3. Set title and name
		String name = Optional.ofNullable(row.getName()).orElse(""); //$NON-NLS-1$
		// A missing name becomes an empty string, so dcterms:title and oslc:label are always
		// written, possibly empty.
		rdfModel.add(result, rdfModel.createProperty("http://purl.org/dc/terms/title"), name //$NON-NLS-1$
		);
		ensureNsPrefixMapping(rdfModel, "dcterms", "http://purl.org/dc/terms/"); //$NON-NLS-1$ //$NON-NLS-2$
		rdfModel.add(result, rdfModel.createProperty("http://open-services.net/ns/core#label"), name); //$NON-NLS-1$

		// 4. Set rdf:Type
		Resource amTypeRes = rdfModel.createResource("http://open-services.net/ns/am#Resource");
		ensureNsPrefixMapping(rdfModel, "oslc_am", "http://open-services.net/ns/am#"); //$NON-NLS-1$
		// Every object gets the same rdf:type, the Resource class of the oslc_am namespace; its
		// metaclass is carried separately by dcterms:type in step 8.
		rdfModel.add(result, rdfModel.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"), amTypeRes); //$NON-NLS-1$
		ensureNsPrefixMapping(rdfModel, "rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$ //$NON-NLS-2$

		// 5. Set dcterms:source to original source file (here modelroot path)
		URI source = uriProvider.getURI(moID, IUriProvider.UriKind.SOURCE);
		Resource srcRes = rdfModel.createResource(source.toString());
		rdfModel.add(result, rdfModel.createProperty("http://purl.org/dc/terms/source"), srcRes); //$NON-NLS-1$

		// 6. Set dcterms:identifier
		rdfModel.add(result, rdfModel.createProperty("http://purl.org/dc/terms/identifier"), //$NON-NLS-1$
				rdfModel.createTypedLiteral(row.getUid(), XSDDatatype.XSDstring));

		// 7. Set serviceProvider
		Resource servProvRes = rdfModel.createResource(serviceProvider.toString());
		rdfModel.add(result, rdfModel.createProperty("http://open-services.net/ns/core#serviceProvider"), servProvRes); //$NON-NLS-1$

		// 8. Set "type"
		Property rdfTypeProp = rdfModel.createProperty("http://purl.org/dc/terms/type"); //$NON-NLS-1$
		// The metaclass name is stored as a plain string literal, not as a resource.
		result.addProperty(rdfTypeProp, row.getMetaclassName());

		// 9. Set JSON props
		addJsonPropsAsRdf(rdfModel, row, result);

		// 10. add modelID
		Property persModelIdProp = rdfModel.createProperty(PERSEUS_NSURI, "modelId"); //$NON-NLS-1$
		// addLiteral with a long stores a typed numeric literal rather than a string.
		result.addLiteral(persModelIdProp, row.getModelUid());

		// 11. add parent relation
		if (row.getParentUid() != null) {
			// The parent's ID reuses this row's project and model and changes only the uid; a row
			// without a parent gets no pers:parent statement.
			BasicModelObjectID targetID = new BasicModelObjectID(projectId, modelId,
					row.getParentUid());
			Resource target = rdfModel
					.createResource(uriProvider.getURI(targetID, IUriProvider.UriKind.ABOUT).toString());
			Property persParentProp = rdfModel.createProperty(PERSEUS_NSURI, "parent"); //$NON-NLS-1$
			result.addProperty(persParentProp, target);
		}

		// 12. add outgoing relations
		addOutgoingRefsAsRdfProperties(rdfModel, row, result);

		// 13. add links
		addLinksAndLastUpdate(rdfModel, row, result);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("END   populateRdfModel for model object %s '%s' in model %d",
					row.getUid(), row.getName(), modelId));
		}

		return result;
	}

	/**
	 * Parses the row's outgoing JSON object, reading each key as a reference name and each value
	 * as a target uid or an array of uids. It adds one pers_mm statement per target, pointing at
	 * that target's ABOUT URI in the same model. A null column adds nothing; malformed JSON throws
	 * and leaves statements already added in place.
	 */
	private void addOutgoingRefsAsRdfProperties(Model rdfModel, ModelObjectAndLinksDAO.ModelObjectAndLinksRow row,
			Resource result) throws JsonMappingException, JsonProcessingException {
		if (row.getOutgoing() == null) {
			return;
		}

		ObjectMapper om = new ObjectMapper();
		JsonNode tree = om.readTree(row.getOutgoing());
		Iterator<Map.Entry<String, JsonNode>> it = tree.fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> entry = it.next();
			String refName = entry.getKey();
			try {
				// Keys that RefName.of accepts are reduced to their name; a key it rejects with
				// IllegalArgumentException is used unchanged as the property local name.
				refName = RefName.of(refName).getName();
			} catch (IllegalArgumentException e) {
					// ignore
			}
			// perseusContent references are never exported as RDF properties.
			if ("perseusContent".equals(refName)) {
				continue;
			}
			// An array such as ["a","b"] yields two statements with the same property, one per
			// uid; any other value is read with asText, so a number 7 becomes uid "7".
			if (entry.getValue().isArray()) {
				Iterator<JsonNode> it2 = entry.getValue().elements();
				while (it2.hasNext()) {
					JsonNode next = it2.next();

					BasicModelObjectID targetID = new BasicModelObjectID(projectId,
							row.getModelUid(), next.asText());
					Resource target = rdfModel
							.createResource(uriProvider.getURI(targetID, IUriProvider.UriKind.ABOUT).toString());
					Property persProp = rdfModel.createProperty(PERSEUS_MM_NSURI, refName);
					result.addProperty(persProp, target);
				}
			} else {
				BasicModelObjectID targetID = new BasicModelObjectID(projectId, row.getModelUid(),
						entry.getValue().asText());
				Resource target = rdfModel
						.createResource(uriProvider.getURI(targetID, IUriProvider.UriKind.ABOUT).toString());
				Property persProp = rdfModel.createProperty(PERSEUS_MM_NSURI, refName);
				result.addProperty(persProp, target);
			}
		}
	}

	/**
	 * Adds one pers_mm statement per field of the row's JSON properties object, named after that
	 * field. An array gives one literal per element and any other value gives one literal from
	 * asText. A null column adds nothing, and malformed JSON throws.
	 */
	private void addJsonPropsAsRdf(Model rdfModel, ModelObjectAndLinksDAO.ModelObjectAndLinksRow row, Resource result)
			throws JsonMappingException, JsonProcessingException {
		if (row.getJsonProps() == null) {
			return;
		}
		ObjectMapper om = new ObjectMapper();
		JsonNode tree = om.readTree(row.getJsonProps());
		Iterator<Map.Entry<String, JsonNode>> it = tree.fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> entry = it.next();
			String attName = entry.getKey();
			Property persProp = rdfModel.createProperty(PERSEUS_MM_NSURI, attName);
			// specific case for description, exported as an XML literal with resolved hlinks
			if ("description".equals(attName)) { //$NON-NLS-1$
				URI modelRoot = uriProvider.getURI(
						new BasicModelObjectID(projectId, row.getModelUid(), "$1"), IUriProvider.UriKind.ABOUT); //$NON-NLS-1$
				// asText() gives the unquoted, unescaped text of the value for the literal.
				String value = entry.getValue().asText()
						.replaceAll("hlink://([^/]*)/?", modelRoot.toString()); //$NON-NLS-1$
				// The rewritten description is stored as an rdf:XMLLiteral rather than a plain
				// string literal.
				result.addProperty(persProp,
						rdfModel.createTypedLiteral(value, XMLLiteralType.theXMLLiteralType));
			} else {
				if (entry.getValue().isArray()) {
					Iterator<JsonNode> it2 = entry.getValue().elements();
					while (it2.hasNext()) {
						JsonNode next = it2.next();
						// Elements become plain string literals; a JSON null element gives "null"
						// from asText, and an object or array element gives an empty string.
						result.addProperty(persProp, next.asText());
					}
				} else {
					result.addProperty(persProp, entry.getValue().asText());
				}
			}
		}
	}

	private void addLinksAndLastUpdate(Model rdfModel, ModelObjectAndLinksDAO.ModelObjectAndLinksRow row,
			Resource result) {

		// An empty list of link rows adds nothing.
		for (ModelObjectAndLinksDAO.LinkRow linkRow : row.getLinkRows()) {
			populateRdfModel(rdfModel, result, linkRow);
		}

	}

	/**
	 * Populates linked artifacts to a specific MO
	 *
	 * @param rdfModel
	 *            the model already containing it
	 * @param res
	 *            the MO
	 * @param linkRow
	 *            the related link row with MO artifacts to describe
	 */
	private void populateRdfModel(Model rdfModel, Resource res, ModelObjectAndLinksDAO.LinkRow linkRow) {
		// The property URI is the link row's prefix concatenated with its local name, so the
		// prefix has to be a full namespace URI, for example one ending in '#' or '/'.
		Resource target = rdfModel.createResource(linkRow.getArtifactUri());
		Statement statement = rdfModel.createStatement(res,
				rdfModel.createProperty(linkRow.getPrefix(), linkRow.getLocalName()), target);
		rdfModel.add(statement);

		// Reifying the link statement lets its dcterms:title describe the link itself rather than
		// the object or the artifact.
		ReifiedStatement reifiedStatement = rdfModel.createReifiedStatement(statement);
		reifiedStatement.addProperty(rdfModel.createProperty("http://purl.org/dc/terms/", "title"), //$NON-NLS-1$ //$NON-NLS-2$
				linkRow.getTitle());
	}

	/**
	 * Binds nsPrefix only when neither the prefix nor the namespace is already mapped, so existing
	 * bindings are never overwritten and a namespace keeps its first prefix. A null or empty
	 * prefix is ignored; if pers is already mapped to another URI, the call leaves the model
	 * unchanged.
	 */
	private void ensureNsPrefixMapping(Model rdfModel, String nsPrefix, String nsURI) {
		if (nsPrefix != null && !nsPrefix.isEmpty()) {
			if (!rdfModel.getNsPrefixMap().containsKey(nsPrefix)
					&& !rdfModel.getNsPrefixMap().containsValue(nsURI)) {
				rdfModel.setNsPrefix(nsPrefix, nsURI);
			}
		}
	}

}
