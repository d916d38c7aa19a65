// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.representations;

import java.util.List;

/**
 * An action on a representation that failed, with the messages telling why.
 */
public record Failure(List<Message> messages) implements IStatus {

    public Failure(String message) {
        this(List.of(new Message(message, MessageLevel.ERROR)));
    }
}
