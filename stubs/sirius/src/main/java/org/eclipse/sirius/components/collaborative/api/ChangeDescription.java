// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.api;

import java.util.Objects;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Tells the representations of an editing context that something changed: the kind of change, the id of its source
 * and the input that made it.
 */
public class ChangeDescription {

    private final String kind;

    private final String sourceId;

    private final IInput input;

    public ChangeDescription(String kind, String sourceId, IInput input) {
        this.kind = Objects.requireNonNull(kind);
        this.sourceId = Objects.requireNonNull(sourceId);
        this.input = Objects.requireNonNull(input);
    }

    public String getKind() {
        return this.kind;
    }

    public String getSourceId() {
        return this.sourceId;
    }

    public IInput getInput() {
        return this.input;
    }

    @Override
    public String toString() {
        return String.format("ChangeDescription {kind: %s, sourceId: %s, input: %s}", this.kind, this.sourceId, this.input);
    }
}
