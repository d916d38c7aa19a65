// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.dto;

/**
 * A user subscribed to a representation or a widget.
 */
public record Subscriber(String username) {
}
