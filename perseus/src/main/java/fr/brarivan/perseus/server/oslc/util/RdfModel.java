package fr.brarivan.perseus.server.oslc.util;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.ReifiedStatement;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;

/**
 * Class that aims to help working with RDF resources.
 */
public final class RdfModel {

        public static final String FOAF = "http://xmlns.com/foaf/0.1/";

        public static final String LDP = "http://www.w3.org/ns/ldp#";

        public static final String OWL = "http://www.w3.org/2002/07/owl#";

        public static final String PROV = "http://www.w3.org/ns/prov#";

        public static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

        public static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";

        public static final String VANN = "http://purl.org/vocab/vann/";

        /**
         * Property to specify the type of an RDF resource.
         */
        public static final String RDF_TYPE = RDF + "type";

        private final Model jenaModel;

        private final Resource resource;

        /**
         * Creating the resource in the given Jena model ties every later read and edit to that
         * model; the model is not copied.
         */
        public RdfModel(String resourceURI, Model jenaModel) {
                this.jenaModel = jenaModel;
                this.resource = jenaModel.createResource(resourceURI);
        }

        /**
         * Returns the first literal dc:title; non-literal values are skipped, and with several
         * titles the one picked follows Jena's iteration order.
         */
        public Optional<String> findTitle() {
                Property prop = this.jenaModel.createProperty("http://purl.org/dc/terms/title");
                return this.resource //
                                .listProperties(prop) //
                                .filterKeep(s -> s.getObject().isLiteral()) //
                                .nextOptional() //
                                .map(s -> s.getString());
        }

        public Optional<String> findIdentifier() {
                Property prop = this.jenaModel.createProperty("http://purl.org/dc/terms/identifier");
                return this.resource //
                                .listProperties(prop) //
                                .filterKeep(s -> s.getObject().isLiteral()) //
                                .nextOptional() //
                                .map(s -> s.getString());
        }

        /**
         * Only URI resources count as a source; literal or blank-node values are ignored.
         */
        public Optional<String> findSourceURL() {
                Property prop = this.jenaModel.createProperty("http://purl.org/dc/terms/source");
                return this.resource //
                                .listProperties(prop) //
                                .filterKeep(s -> s.getObject().isURIResource()) //
                                .nextOptional() //
                                .map(s -> s.getResource().getURI());
        }

        /**
         * Returns the value of the desired property of that resource.
         * 
         * @param propURI
         *                The full URI of the property
         * @return The value of the first found property. {@link Optional#empty()} if
         *         no matching property was found.
         */
        public Optional<String> findStringProperty(String propURI) {
                Property prop = this.jenaModel.createProperty(propURI);
                return this.resource //
                                .listProperties(prop) //
                                .filterKeep(s -> s.getObject().isLiteral()) //
                                .nextOptional() //
                                .map(s -> s.getString());
        }

        /**
         * Returns the URI of the value of the desired property of that resource.
         * 
         * @param propURI
         *                The full URI of the property
         * @return The URI of the value of the first found property.
         *         {@link Optional#empty()} if no matching property was found.
         */
        public Optional<String> findURIResourceProperty(String propURI) {
                Property prop = this.jenaModel.createProperty(propURI);
                return this.resource //
                                .listProperties(prop) //
                                .filterKeep(s -> s.getObject().isURIResource()) //
                                .nextOptional() //
                                .map(s -> s.getResource().getURI());
        }

        /**
         * Returns the set of types of the resource.
         * 
         * @return An instance of {@link LinkedHashSet} that contains all types. Empty
         *         if no {@link #RDF_TYPE} property was found.
         */
        public Set<String> getRdfTypes() {
                // LinkedHashSet keeps types in iteration order and drops duplicates; blank-node or
                // literal types are skipped.
                Set<String> result = new LinkedHashSet<>();
                Property prop = this.jenaModel.createProperty(RDF_TYPE);
                StmtIterator listProperties = this.resource.listProperties(prop);
                listProperties.forEachRemaining(s -> {
                        if (s.getObject().isURIResource()) {
                                result.add(s.getResource().getURI());
                        }
                });
                return result;
        }

        public Model getRdfModel() {
                return this.jenaModel;
        }

        public Resource getResource() {
                return this.resource;
        }

        /*
         * METHODS TO EDIT THE MODEL
         */

        /**
         * Sets the value of the previous title, or create the property if no title was
         * set. 
         */
        public void setTitle(String title) {
                Property prop = this.jenaModel.createProperty("http://purl.org/dc/terms/title");
                // getProperty returns only one statement, so when several titles exist only that
                // one is replaced and the others remain.
                final Statement stmt = this.resource.getProperty(prop);
                if (stmt == null) {
                        // Added as a plain literal, matching the literal filter used by findTitle.
                        this.resource.addProperty(prop, title);
                } else {
                        stmt.changeObject(title);
                }
        }


        /**
         * Sets the value of the given resource property, or create it if it does not
         * exist.
         * 
         * <p>
         * Note: this method does only work with URI resources.
         * </p>
         */
        public void setURIResourceProperty(String propertyURI, URI valueURI) {
                // Like setTitle, this replaces one existing value at most; other values of the
                // same property stay.
                Property prop = this.jenaModel.createProperty(propertyURI);
                final Statement stmt = resource.getProperty(prop);
                final Resource valueResource = this.jenaModel.createResource(valueURI.toString());
                if (stmt == null) {
                        this.jenaModel.add(resource, prop, valueResource);
                } else {
                        stmt.changeObject(valueResource);
                }
        }

        /**
         * Sets the value of the previous <code>dc:identifier</code>, or create the
         * property if it did not exist.
         */
        public void setIdentifier(String identifier) {
                // Same replace-or-add rule as setTitle, on dc:identifier.
                Property prop = this.jenaModel.createProperty("http://purl.org/dc/terms/identifier");
                final Statement stmt = this.resource.getProperty(prop);
                if (stmt == null) {
                        this.resource.addProperty(prop, identifier);
                } else {
                        stmt.changeObject(identifier);
                }
        }

        /**
         * Adds the given URI as a type of that resource.
         */
        public void addType(String typeURI) {
                // Adds rather than replaces, so a resource can carry several types; adding an
                // existing type leaves the model unchanged since RDF models are sets.
                Property prop = this.jenaModel.createProperty(RDF_TYPE);
                Resource typeRes = this.jenaModel.createResource(typeURI);
                this.resource.addProperty(prop, typeRes);
        }

        /**
         * Adds a link of the given type from that resource to the given resource, if
         * it does not exist yet.
         * 
         * @param perseusResourceURI
         *                The URI of the linked resource
         * @param linkTitle
         *                The title of the link
         * @return <code>true</code> if the link was actually created,
         *         <code>false</code> otherwise.
         */
        public boolean addLink(String linkTypeURI, String perseusResourceURI, String linkTitle) {
                // Uses the resource's own model, which is the jenaModel passed to the constructor.
                final Model model = this.resource.getModel();
                final Resource moResource = model.createResource(perseusResourceURI);
                final Property linkProp = model.createProperty(linkTypeURI);

                StmtIterator stmtIterator = model.listStatements(this.resource, linkProp, moResource);
                // The title is attached only when the link is new; an existing link keeps its old
                // title and the method returns false.
                if (!stmtIterator.hasNext()) {
                        final Statement linkStatement = model.createStatement(this.resource, linkProp, moResource);
                        model.add(linkStatement);
                        // create a reified statement to be able to associate a title with that link
                        final ReifiedStatement reifiedStatement = linkStatement.createReifiedStatement();
                        model.add(reifiedStatement, model.createProperty("http://purl.org/dc/terms/title"), //
                                        Optional.ofNullable(linkTitle).orElse("<Untitled>"));
                        return true;
                }
                return false;
        }

        /**
         * Removes the links of the given type from that resource to the given
         * resource.
         * 
         * @param perseusResourceURI
         *                The URI of the linked resource
         * @return <code>true</code> if the link was actually deleted,
         *         <code>false</code> otherwise.
         */
        public boolean deleteLink(String linkTypeURI, String perseusResourceURI) {
                final Model model = this.resource.getModel();
                final Resource moResource = model.createResource(perseusResourceURI);
                final Property linkProp = model.createProperty(linkTypeURI);

                StmtIterator stmtIterator = model.listStatements(this.resource, linkProp, moResource);
                if (stmtIterator.hasNext()) {
                        // Removes every matching link statement; the reified statements and their
                        // titles created by addLink are not removed here.
                        model.remove(stmtIterator);
                        return true;
                }
                return false;
        }
}
