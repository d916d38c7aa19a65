/*
 * Carries a request to delete one baseline, named by its id, together with the request id and its
 * cause. It is made through forId(...) and the Builder. build() passes the values to the private
 * constructor, which rejects any null, so withCausedBy and withBaselineId must both be called
 * first or NullPointerException is thrown.
 */
package fr.brarivan.perseus.server.versioning.api;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.events.ICause;

public final class DeleteBaselineInput implements IInput {

    private UUID id;

    private ICause causedBy;

    private final UUID baselineId;

    private DeleteBaselineInput(UUID id, ICause causedBy, UUID baselineId) {
        this.id = Objects.requireNonNull(id);
        this.causedBy = Objects.requireNonNull(causedBy);
        this.baselineId = Objects.requireNonNull(baselineId);
    }

    @Override
    public UUID id() {
        return this.id;
    }

    @Override
    public ICause causedBy() {
        return this.causedBy;
    }

    /**
     * Returns the baseline id given to withBaselineId, despite the method name.
     */
    public UUID getTagId() {
        return this.baselineId;
    }

    public static Builder forId(UUID id) {
        return new Builder(id);
    }

    public static final class Builder {

        private final UUID id;

        private ICause causedBy;

        private UUID baselineId;

        private Builder(UUID id) {
            this.id = Objects.requireNonNull(id);
        }

        public Builder withCausedBy(ICause aCausedBy) {
            this.causedBy = Objects.requireNonNull(aCausedBy);
            return this;
        }

        public Builder withBaselineId(UUID aBaselineId) {
            this.baselineId = Objects.requireNonNull(aBaselineId);
            return this;
        }

        public DeleteBaselineInput build() {
            return new DeleteBaselineInput(id, causedBy, baselineId);
        }

    }

}
