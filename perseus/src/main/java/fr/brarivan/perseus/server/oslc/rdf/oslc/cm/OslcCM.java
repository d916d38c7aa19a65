/*
 * Holds the OSLC Change Management vocabulary as constants: the namespace in URI and String form,
 * its "oslc_cm" prefix, and its class IRIs, each the namespace followed by a local name. Two
 * nested holders list the same nine class IRIs, TypesURI as java.net.URI values and Types as
 * Strings. Both hold only static constants and have private constructors, and the outer class has
 * one as well, so none of them is meant to be instantiated.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.cm;

import java.net.URI;

/**
 * OSLC Change Management Vocabulary.
 *
 */
public final class OslcCM {

	/**
	 * URI forms of the class IRIs; every entry matches the String of the same name in Types, so
	 * adding or renaming a type means editing both holders.
	 */
	public final class TypesURI {

		private TypesURI() {
		}
		public static final URI CHANGE_NOTICE = URI.create("http://open-services.net/ns/cm#ChangeNotice");
		public static final URI CHANGE_REQUEST = URI.create("http://open-services.net/ns/cm#ChangeRequest");
		public static final URI DEFECT = URI.create("http://open-services.net/ns/cm#Defect");
		public static final URI ENHANCEMENT = URI.create("http://open-services.net/ns/cm#Enhancement");

		public static final URI PRIORITY = URI.create("http://open-services.net/ns/cm#Priority");
		public static final URI REVIEW_TASK = URI.create("http://open-services.net/ns/cm#ReviewTask");

		public static final URI SEVERITY = URI.create("http://open-services.net/ns/cm#Severity");
		public static final URI STATE = URI.create("http://open-services.net/ns/cm#State");
		public static final URI TASK = URI.create("http://open-services.net/ns/cm#Task");

	}
	
	/**
	 * String forms of the same nine class IRIs, for code that takes IRIs as text rather than as
	 * URI objects.
	 */
	public final class Types {
		// Classes
		private Types() {
		}

		public static final String CHANGE_NOTICE = "http://open-services.net/ns/cm#ChangeNotice";
		public static final String CHANGE_REQUEST = "http://open-services.net/ns/cm#ChangeRequest";
		public static final String DEFECT = "http://open-services.net/ns/cm#Defect";
		public static final String ENHANCEMENT = "http://open-services.net/ns/cm#Enhancement";

		public static final String PRIORITY = "http://open-services.net/ns/cm#Priority";
		public static final String REVIEW_TASK = "http://open-services.net/ns/cm#ReviewTask";

		public static final String SEVERITY = "http://open-services.net/ns/cm#Severity";
		public static final String STATE = "http://open-services.net/ns/cm#State";
		public static final String TASK = "http://open-services.net/ns/cm#Task";

	}
	
	/**
	 * NS_URI and NS both hold the namespace IRI, one as a URI and one as a String; they must stay
	 * identical.
	 */
	public static final URI NS_URI = URI.create("http://open-services.net/ns/cm#");
	public static final String PREFIX = "oslc_cm";
	public static final String NS    = "http://open-services.net/ns/cm#";

	private OslcCM() {
	};

	
}
