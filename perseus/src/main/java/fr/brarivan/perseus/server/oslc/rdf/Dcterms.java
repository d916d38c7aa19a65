/*
 * Holds the Dublin Core terms namespace, its usual prefix and ten property IRIs built from it,
 * each in two forms: Strings for the Jena-based wrapper helpers and java.net.URI values for code
 * that works with URIs.
 */
package fr.brarivan.perseus.server.oslc.rdf;

import java.net.URI;

public final class Dcterms {
	public static final String PREFIX = "dcterms";
	public static final String NS = "http://purl.org/dc/terms/";

	/**
	 * Each constant is NS plus a local name, e.g. TITLE is the namespace followed by "title";
	 * these match the String parameters of AbstractRdfWrapper's helpers.
	 */
	public final class Props {
		public static final String CREATED = NS + "created";
		public static final String CREATOR = NS + "creator";
		public static final String CONTRIBUTOR = NS + "contributor";
		public static final String DESCRIPTION = NS + "description";
		public static final String IDENTIFIER = NS + "identifier";
		public static final String MODIFIED = NS + "modified";
		public static final String SUBJECT = NS + "subject";
		public static final String SOURCE = NS + "source";
		public static final String TITLE = NS + "title";
		public static final String TYPE = NS + "type";

		private Props() {
		}
	}

	/**
	 * Same IRIs as Props; each local name is repeated here, so a change must be made in both
	 * classes.
	 */
	public final class PropsURI {
		public static final URI CREATED = URI.create(NS + "created");
		public static final URI CREATOR = URI.create(NS + "creator");
		public static final URI CONTRIBUTOR = URI.create(NS + "contributor");
		public static final URI DESCRIPTION = URI.create(NS + "description");
		public static final URI IDENTIFIER = URI.create(NS + "identifier");
		public static final URI MODIFIED = URI.create(NS + "modified");
		public static final URI SUBJECT = URI.create(NS + "subject");
		public static final URI SOURCE = URI.create(NS + "source");
		public static final URI TITLE = URI.create(NS + "title");
		public static final URI TYPE = URI.create(NS + "type");

		private PropsURI() {
		}
	}

	private Dcterms() {
	}
}
