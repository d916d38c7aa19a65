// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.forms;

/**
 * The style of a list widget; the stand-in keeps the default style.
 */
public record ListStyle() {

    public static Builder newListStyle() {
        return new Builder();
    }

    /**
     * Builds a {@link ListStyle}.
     */
    public static final class Builder {

        public ListStyle build() {
            return new ListStyle();
        }
    }
}
