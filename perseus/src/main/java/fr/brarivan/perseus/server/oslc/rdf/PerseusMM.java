/*
 * Holds only a namespace and its prefix, without property constants.
 */
package fr.brarivan.perseus.server.oslc.rdf;

public final class PerseusMM {
	public static final String PREFIX = "pers_mm";
	public static final String NS = "http://www.brarivan.fr/perseus/mm#";

	private PerseusMM() {
	}
}
