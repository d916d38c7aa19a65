/*
 * Holds the OSLC Quality Management vocabulary: its namespace, the prefix to bind it to, and the
 * full type URIs of its test resources. Each type is offered both as a String constant in Types
 * and as a java.net.URI in TypesURI.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.qm;

import java.net.URI;

public final class OslcQM {

	public static final String NS = "http://open-services.net/ns/qm#"; //$NON-NLS-1$
	public static final URI NS_URI = URI.create(NS);
	public static final String PREFIX = "oslc_qm"; //$NON-NLS-1$

	private OslcQM() {
		/*
		 * Utility class
		 */
	}

	public final class Types {
		public static final String TEST_PLAN = "http://open-services.net/ns/qm#TestPlan";
		public static final String TEST_CASE = "http://open-services.net/ns/qm#TestCase";
		public static final String TEST_SCRIPT = "http://open-services.net/ns/qm#TestScript";
		public static final String TEST_RESULT = "http://open-services.net/ns/qm#TestResult";
		public static final String TEST_EXECUTION_RECORD =
				"http://open-services.net/ns/qm#TestExecutionRecord";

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
		 * Built from the Types strings, so both nested classes name the same five URIs; URI.create
		 * throws IllegalArgumentException on a malformed string when the class initialises.
		 */
		public static final URI TEST_PLAN = URI.create(Types.TEST_PLAN);
		public static final URI TEST_CASE = URI.create(Types.TEST_CASE);
		public static final URI TEST_SCRIPT = URI.create(Types.TEST_SCRIPT);
		public static final URI TEST_RESULT = URI.create(Types.TEST_RESULT);
		public static final URI TEST_EXECUTION_RECORD = URI.create(Types.TEST_EXECUTION_RECORD);

		private TypesURI() {
			/*
			 * Utility class
			 */
		}

	}
}
