// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api.labels;

/**
 * A piece of a styled label.
 */
public record StyledStringFragment(String text) {
}
