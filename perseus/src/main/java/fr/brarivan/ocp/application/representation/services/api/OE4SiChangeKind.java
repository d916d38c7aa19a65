/*
 * Holds the FOCUS_CHANGE change-kind constant; the class cannot be instantiated.
 */
package fr.brarivan.ocp.application.representation.services.api;

public final class OE4SiChangeKind {

    public static final String FOCUS_CHANGE = "FOCUS_CHANGE";

    private OE4SiChangeKind() {
        // prevent instantiation
    }
}
