/*
 * Describes a batch of OSLC link changes for one remote resource and applies each of them to an
 * RDF model. Callers collect additions and deletions through the builder, in call order. Each
 * change's update acts on a statement in the Jena model held by RdfModel, then reports whether the
 * model changed. That statement's subject is the model's resource, its property is the link type's
 * reverse URI, and its object is the local element URI; an add writes it and a delete removes it.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.oslc.api.IOslcLinkTypeDescriptor;
import fr.brarivan.perseus.server.oslc.api.IOslcResourceChangeDescriptor;
import fr.brarivan.perseus.server.oslc.util.RdfModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.ReifiedStatement;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;

public class OslcResourceChangeDescriptor implements IOslcResourceChangeDescriptor {

	private final String resourceUrl;

	/**
	 * Kept in the order the builder received them; the list is the builder's own instance, not a
	 * copy.
	 */
	private final List<IOslcResourceLinkChange> changes;

	public OslcResourceChangeDescriptor(String resourceUrl, List<IOslcResourceLinkChange> changes) {
		this.resourceUrl = Objects.requireNonNull(resourceUrl);
		this.changes = Objects.requireNonNull(changes);
	}

	@Override
	public String getResourceUrl() {
		return resourceUrl;
	}

	@Override
	public List<IOslcResourceLinkChange> getChanges() {
		return changes;
	}

	public static OslcResourceChangeDescriptorBuilder builder(String resourceUrl) {
		return new OslcResourceChangeDescriptorBuilder(resourceUrl);
	}

	public static final class OslcResourceChangeDescriptorBuilder {

		private final String resourceUrl;

		private final List<IOslcResourceLinkChange> changes;

		private OslcResourceChangeDescriptorBuilder(String resourceUrl) {
			// No null check here; a null URL fails only when build() calls the descriptor
			// constructor.
			this.resourceUrl = resourceUrl;
			this.changes = new ArrayList<>();
		}

		public OslcResourceChangeDescriptorBuilder addLink(IOslcLinkTypeDescriptor type, String localObjectURI,
				String label) {
			this.changes.add(new OslcLinkAddDescriptor(type, localObjectURI, label));
			return this;
		}

		public OslcResourceChangeDescriptorBuilder deleteLink(IOslcLinkTypeDescriptor type, String localObjectURI) {
			this.changes.add(new OslcLinkDeleteDescriptor(type, localObjectURI));
			return this;
		}

		public OslcResourceChangeDescriptor build() {
			return new OslcResourceChangeDescriptor(this.resourceUrl, this.changes);
		}
	}

	public static final class OslcLinkAddDescriptor implements IOslcResourceLinkAdd {
		private final IOslcLinkTypeDescriptor type;

		private final String localObjectURI;

		private final String label;

		private OslcLinkAddDescriptor(IOslcLinkTypeDescriptor type, String localObjectURI, String label) {
			this.type = Objects.requireNonNull(type);
			this.localObjectURI = Objects.requireNonNull(localObjectURI);
			this.label = Objects.requireNonNull(label);
		}

		@Override
		public IOslcLinkTypeDescriptor getType() {
			return type;
		}

		@Override
		public String getLocalObjectURI() {
			return localObjectURI;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public boolean update(RdfModel rdfModel) {
			boolean result;
			Model jenaModel = rdfModel.getRdfModel();
			Resource moResource = jenaModel.createResource(localObjectURI);
			Resource targetResource = rdfModel.getResource();
			Property linkProp = jenaModel.createProperty(type.getReverseURI().toString());

			StmtIterator stmtIterator = jenaModel.listStatements(targetResource, linkProp, moResource);

			// The add is idempotent: if the exact statement already exists, nothing is written and
			// false is returned, so a repeated add leaves one link and one label.
			if (!stmtIterator.hasNext()) {
				Statement linkStatement = jenaModel.createStatement(targetResource, linkProp, moResource);
				jenaModel.add(linkStatement);

				// Reifying the new statement gives a resource that stands for the link itself. The
				// label is stored on it as dcterms:title rather than on either end of the link.
				ReifiedStatement reifiedStatement = linkStatement.createReifiedStatement();
				jenaModel.add(reifiedStatement, jenaModel.createProperty("http://purl.org/dc/terms/title"), label);

				result = true;
			} else {
				result = false;
			}

			return result;
		}

	}

	public static final class OslcLinkDeleteDescriptor implements IOslcResourceLinkDelete {
		private final IOslcLinkTypeDescriptor type;

		private final String localObjectURI;

		private OslcLinkDeleteDescriptor(IOslcLinkTypeDescriptor type, String localObjectURI) {
			this.type = Objects.requireNonNull(type);
			this.localObjectURI = Objects.requireNonNull(localObjectURI);
		}

		@Override
		public IOslcLinkTypeDescriptor getType() {
			return type;
		}

		@Override
		public String getLocalObjectURI() {
			return localObjectURI;
		}

		@Override
		public boolean update(RdfModel rdfModel) {
			boolean result;
			Model jenaModel = rdfModel.getRdfModel();
			Resource moResource = jenaModel.createResource(localObjectURI);
			Resource targetResource = rdfModel.getResource();
			// The statement is rebuilt from the same three parts as in the add, so a delete
			// matches exactly what an add with the same type and URI wrote.
			Property linkProp = jenaModel.createProperty(type.getReverseURI().toString());

			StmtIterator stmtIterator = jenaModel.listStatements(targetResource, linkProp, moResource);
			if (stmtIterator.hasNext()) {
				// remove all statements
				jenaModel.remove(stmtIterator);
				result = true;
			} else {
				result = false;
			}
			return result;
		}

	}

}
