/*
 * Holds the OSLC Requirements Management vocabulary: its namespace, the prefix bound to it, and
 * the full URIs of the Requirement and RequirementCollection types, as Strings in Types and as
 * java.net.URI values in TypesURI.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.rm;

import java.net.URI;

public final class OslcRM {

	public static final String NS = "http://open-services.net/ns/rm#"; //$NON-NLS-1$
	public static final URI NS_URI = URI.create(NS);
	public static final String PREFIX = "oslc_rm"; //$NON-NLS-1$

	private OslcRM() {
		/*
		 * Utility class
		 */
	}

	public final class Types {
		public static final String REQUIREMENT = "http://open-services.net/ns/rm#Requirement";
		public static final String REQUIREMENT_COLLECTION =
				"http://open-services.net/ns/rm#RequirementCollection";

		private Types() {
			/*
			 * Utility class
			 */
		}

	}

	/**
	 * Same as {@link Types} but with {@link URI}
	 */
	public final class TypesURI {
		/**
		 * Derived from the Types strings, so both forms name the same URIs.
		 */
		public static final URI REQUIREMENT = URI.create(Types.REQUIREMENT);
		public static final URI REQUIREMENT_COLLECTION =
				URI.create(Types.REQUIREMENT_COLLECTION);

		private TypesURI() {
			/*
			 * Utility class
			 */
		}

	}
}
