/*
 * Wraps one RDF subject node together with the Jena model that holds it, and gives subclasses
 * typed helpers to read and write the statements whose subject is that node. The constructors
 * either build a fresh in-memory model, parse a stream into one, or adopt the model of an existing
 * resource so several wrappers edit one graph. Getters look a property up by IRI and keep only
 * objects of the expected kind: literal, URI resource or any resource. Setters replace one
 * existing statement or add one, while add methods always append. The safe* helpers convert
 * literals and turn conversion failures into null, which subclasses chain after Optional.map.
 */
package fr.brarivan.perseus.server.oslc.rdf;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.jena.datatypes.RDFDatatype;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.util.iterator.ExtendedIterator;

public abstract class AbstractRdfWrapper {
	/**
	 * The graph every helper reads and writes; when built from an existing resource it is shared
	 * with any other wrapper over that model.
	 */
	protected final Model rdfModel;
	/**
	 * Subject of every statement the helpers read, set or add.
	 */
	protected final Resource resource;

	/**
	 * Creating the resource node adds no statement, so the model stays empty until a property is
	 * set.
	 */
	protected AbstractRdfWrapper(URI resourceURI) {
		this.rdfModel = ModelFactory.createDefaultModel();
		this.resource = rdfModel.createResource(resourceURI.toString());
	}

	protected AbstractRdfWrapper(URI resourceURI, URI resourceTypeURI) {
		this.rdfModel = ModelFactory.createDefaultModel();
		resource = rdfModel.createResource(resourceURI.toString());
		Resource typeRes = rdfModel.createResource(resourceTypeURI.toString());
		// The rdf:type statement is the only triple in the new model.
		final Property rdfType = rdfModel.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
		resource.addProperty(rdfType, typeRes);
	}

	protected AbstractRdfWrapper(URI resourceURI, InputStream input) {
		this.rdfModel = ModelFactory.createDefaultModel();
		// Model.read without a language argument parses RDF/XML, with the resource URI as base for
		// relative IRIs; parse errors propagate out of the constructor.
		rdfModel.read(input, resourceURI.toString());
		this.resource = rdfModel.createResource(resourceURI.toString());
	}

	protected AbstractRdfWrapper(Resource resource) {
		// Adopts the graph that owns the resource, so writes through this wrapper show in every
		// other wrapper over the same model.
		this.rdfModel = Objects.requireNonNull(resource.getModel());
		this.resource = Objects.requireNonNull(resource);
	}

	public Resource getResource() {
		return resource;
	}

	public Model getRdfModel() {
		return rdfModel;
	}

	/**
	 * Needs a URI node: for a blank node getURI yields null and URI.create throws
	 * NullPointerException.
	 */
	public URI getAbout() {
		return URI.create(resource.getURI());
	}

	public void addRdfType(String uri) {
		// The type is the URI itself, not a nested resource typed by it
		resource.addProperty(rdfModel.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"),
				rdfModel.createResource(uri));
	}

	/**
	 * Collects the URIs of the rdf:type objects in the order Jena lists them; the result is
	 * unmodifiable.
	 */
	public List<String> getRdfTypes() {
		return getResourcesView("http://www.w3.org/1999/02/22-rdf-syntax-ns#type").stream().map(Resource::getURI)
				.toList();
	}

	protected void ensureNsPrefixMapping(String nsPrefix, String nsURI) {
		// Binds only when the prefix is non-empty, not yet bound, and the namespace has no prefix
		// yet; so with "dc" already bound to a namespace, asking for "dcterms" on the same URI
		// changes nothing and no existing binding is ever replaced.
		if (nsPrefix != null && !nsPrefix.isEmpty() && !rdfModel.getNsPrefixMap().containsKey(nsPrefix)
				&& !rdfModel.getNsPrefixMap().containsValue(nsURI)) {
			rdfModel.setNsPrefix(nsPrefix, nsURI);
		}
	}

	// ==========================================================
	// ---------- Properties String
	// ==========================================================

	protected Optional<String> getStringProperty(String propertyURI) {
		// Returns the lexical form of one literal; when several statements share the property Jena
		// picks one, so which is unspecified, and a URI or blank-node object yields empty.
		final Property prop = rdfModel.createProperty(propertyURI);
		final Statement stmt = resource.getProperty(prop);
		if (stmt != null && stmt.getObject().isLiteral()) {
			return Optional.ofNullable(stmt.getString());
		}
		return Optional.empty();
	}

	protected void setStringProperty(String propertyURI, String value) {
		final Property prop = rdfModel.createProperty(propertyURI);
		// Only the statement getProperty returns is replaced; further values of the same property
		// stay, so this acts as a single-value set only when at most one exists.
		final Statement stmt = resource.getProperty(prop);
		if (stmt == null) {
			rdfModel.add(resource, prop, value);
		} else {
			stmt.changeObject(rdfModel.createTypedLiteral(value));
		}
	}

	protected void addStringProperty(String propertyURI, String value) {
		final Property prop = rdfModel.createProperty(propertyURI);
		// Appends without a lookup; an identical triple is not stored twice because a Jena model
		// is a set of statements.
		rdfModel.add(resource, prop, value);
	}

	protected List<String> getStringPropertyListView(String propertyURI) {
		final Property prop = rdfModel.createProperty(propertyURI);
		final List<String> result = new ArrayList<>();
		// Keeps only literal objects, skipping URI and blank-node values of the same property; the
		// returned list is a copy taken now, so later model changes do not show in it.
		final ExtendedIterator<Statement> it = resource.listProperties(prop).filterKeep(s -> s.getObject().isLiteral());
		while (it.hasNext()) {
			final Statement stmt = it.next();
			result.add(stmt.getString());
		}
		return Collections.unmodifiableList(result);
	}

	// ==========================================================
	// ---------- Properties Literal
	// ==========================================================

	protected Optional<Literal> getLiteralProperty(String propertyURI) {
		final Property prop = rdfModel.createProperty(propertyURI);
		final Statement stmt = resource.getProperty(prop);
		if (stmt != null && stmt.getObject().isLiteral()) {
			return Optional.of(stmt.getLiteral());
		}
		return Optional.empty();
	}

	protected List<Literal> getLiteralPropertyMany(String propertyURI) {
		final Property prop = rdfModel.createProperty(propertyURI);
		final List<Literal> result = new ArrayList<>();
		// Same literal filter and snapshot copy as the string list, keeping Literal objects with
		// their datatype and language.
		final ExtendedIterator<Statement> it = resource.listProperties(prop).filterKeep(s -> s.getObject().isLiteral());
		while (it.hasNext()) {
			final Statement stmt = it.next();
			result.add(stmt.getLiteral());
		}
		return Collections.unmodifiableList(result);
	}

	protected void addLiteralProperty(String propertyURI, Object value) {
		final Property prop = rdfModel.createProperty(propertyURI);
		// Jena infers the datatype from the Java class, e.g. Integer 5 becomes an xsd:int literal.
		resource.addLiteral(prop, value);
	}

	protected void setLiteralProperty(String propertyURI, Object value) {
		final Property prop = rdfModel.createProperty(propertyURI);
		final Statement stmt = resource.getProperty(prop);
		if (stmt == null) {
			// The datatype follows the value's class, e.g. Boolean.TRUE becomes
			// "true"^^xsd:boolean.
			rdfModel.add(resource, prop, rdfModel.createTypedLiteral(value));
		} else {
			stmt.changeObject(rdfModel.createTypedLiteral(value));
		}
	}

	/**
	 * Same replace-or-add rule with an explicit datatype: value "42" with XSDinteger gives
	 * "42"^^xsd:integer.
	 */
	protected void setStringProperty(String propertyURI, String value, RDFDatatype dataType) {
		final Property prop = rdfModel.createProperty(propertyURI);
		final Statement stmt = resource.getProperty(prop);
		if (stmt == null) {
			rdfModel.add(resource, prop, value, dataType);
		} else {
			stmt.changeObject(rdfModel.createTypedLiteral(value, dataType));
		}
	}

	// ==========================================================
	// ---------- Properties Resource
	// ==========================================================

	protected Optional<URI> getURIResourceProperty(String propertyURI) {
		final Property prop = rdfModel.createProperty(propertyURI);
		Statement stmt = resource.getProperty(prop);
		// Only named resources count; a blank-node or literal object yields empty.
		if (stmt != null && stmt.getObject().isURIResource()) {
			return Optional.of(URI.create(stmt.getResource().getURI()));
		}
		return Optional.empty();
	}

	protected void setURIResourceProperty(String propertyURI, URI valueURI) {
		final Property prop = rdfModel.createProperty(propertyURI);
		Statement stmt = resource.getProperty(prop);
		// Creating the value node adds no statement; only the add or changeObject below writes.
		final Resource valueResource = rdfModel.createResource(valueURI.toString());
		if (stmt == null) {
			rdfModel.add(resource, prop, valueResource);
		} else {
			stmt.changeObject(valueResource);
		}
	}

	protected void addURIResourceProperty(String propertyURI, URI valueURI) {
		final Property prop = rdfModel.createProperty(propertyURI);
		final Resource valueResource = rdfModel.createResource(valueURI.toString());
		rdfModel.add(resource, prop, valueResource);
	}

	/**
	 * Creates a new blank node typed by resourceTypeURI (createResource with a type adds its
	 * rdf:type triple), links it from this resource and returns it so callers can fill in its
	 * properties; each call makes a fresh node.
	 */
	protected Resource addResource(String propertyURI, String resourceTypeURI) {
		final Resource typeRes = rdfModel.createResource(resourceTypeURI);
		final Resource result = rdfModel.createResource(typeRes);
		rdfModel.add(resource, rdfModel.createProperty(propertyURI), result);
		return result;
	}

	protected Optional<Resource> findResource(String propertyURI) {
		// getPropertyResourceValue gives null when no statement has a resource object, which
		// becomes empty.
		return Optional
				.ofNullable(this.resource.getPropertyResourceValue(this.rdfModel.createProperty(propertyURI)));
	}

	protected List<Resource> getResourcesView(String propertyURI) {
		final List<Resource> result = new ArrayList<>();
		final ExtendedIterator<Statement> it = resource.listProperties(rdfModel.createProperty(propertyURI))
				.filterKeep(s -> s.getObject().isResource());
		while (it.hasNext()) {
			final Statement stmt = it.next();
			result.add(stmt.getResource());
		}
		return Collections.unmodifiableList(result);
	}

	protected List<URI> getURIResourcePropertiesView(String propertyURI) {
		final List<URI> result = new ArrayList<>();
		final ExtendedIterator<Statement> it = resource.listProperties(rdfModel.createProperty(propertyURI))
				.filterKeep(s -> s.getObject().isURIResource());
		while (it.hasNext()) {
			final Statement stmt = it.next();
			result.add(URI.create(stmt.getResource().getURI()));
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Jena throws when a literal's value cannot be converted; this turns any such exception into
	 * null, so callers cannot tell an absent value from an unreadable one.
	 */
	protected Boolean safeBoolean(Literal lit) {
		try {
			return lit.getBoolean();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same null-on-failure pattern as safeBoolean, here for int; the remaining helpers repeat it
	 * per target type.
	 */
	protected Integer safeInt(Literal lit) {
		try {
			return lit.getInt();
		} catch (Exception e) {
			return null;
		}
	}

	protected Long safeLong(Literal lit) {
		try {
			return lit.getLong();
		} catch (Exception e) {
			return null;
		}
	}

	protected Float safeFloat(Literal lit) {
		try {
			return lit.getFloat();
		} catch (Exception e) {
			return null;
		}
	}

	protected Double safeDouble(Literal lit) {
		try {
			return lit.getDouble();
		} catch (Exception e) {
			return null;
		}
	}

	protected Character safeChar(Literal lit) {
		try {
			return lit.getChar();
		} catch (Exception e) {
			return null;
		}
	}

	protected Byte safeByte(Literal lit) {
		try {
			return lit.getByte();
		} catch (Exception e) {
			return null;
		}
	}

	protected Short safeShort(Literal lit) {
		try {
			return lit.getShort();
		} catch (Exception e) {
			return null;
		}
	}

	protected String safeString(Literal lit) {
		try {
			return lit.getString();
		} catch (Exception e) {
			return null;
		}
	}

}
