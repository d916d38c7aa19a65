/*
 * Holds constants for the OSLC Architecture Management vocabulary: its namespace, its usual
 * prefix, and type IRIs given both as strings (Types) and as java.net.URI values (TypesURI).
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.am;

import java.net.URI;

public final class OslcAM {

	public static final String NS = "http://open-services.net/ns/am#";

	public static final String PREFIX = "oslc_am";

	public final class Types {

		public static final String LINK_TYPE = "http://open-services.net/ns/am#LinkType";
		public static final String RESOURCE = "http://open-services.net/ns/am#Resource";

		private Types() {
		}

	}

	public final class TypesURI {

		public static final URI LINK_TYPE = URI.create("http://open-services.net/ns/am#LinkType");
		public static final URI RESOURCE = URI.create("http://open-services.net/ns/am#Resource");

		private TypesURI() {
		}

	}

	/**
	 * Private constructors here and in both nested classes prevent instantiation.
	 */
	private OslcAM() {
	}

}
