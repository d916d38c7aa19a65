// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.api;

/**
 * Well-known kinds of {@link ChangeDescription}.
 */
public final class ChangeKind {

    public static final String SEMANTIC_CHANGE = "SEMANTIC_CHANGE";

    private ChangeKind() {
    }
}
