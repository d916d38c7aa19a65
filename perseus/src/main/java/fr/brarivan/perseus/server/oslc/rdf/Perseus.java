/*
 * Holds this application's own namespace, its prefix and three property IRIs built from it, as
 * Strings.
 */
package fr.brarivan.perseus.server.oslc.rdf;

public final class Perseus {
	public static final String PREFIX = "pers";
	public static final String NS = "http://www.brarivan.fr/perseus#";

	public final class Props {
		public static final String METACLASS = NS + "metaclass";
		public static final String PARENT = NS + "parent";
		public static final String MODEL_ID = NS + "modelId";

		private Props() {
		}
	}

	private Perseus() {
	}
}
