package fr.brarivan.ocp.application.initialization;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * Request used to create default accounts in a server.
 *
 * @param id
 *            The unique identifier of the request.
 * @param roleId
 *            The identifier of the role the account will reference
 * @param createdOn
 *            The date request is created on
 */
public record DefaultAccountCreationRequest(@NotNull UUID id, @NotNull UUID roleId, @NotNull Instant createdOn) implements ICause {

    @Override
    public @NotNull UUID id() {
        return this.id;
    }

    /**
     * Identifier of the role the created accounts reference; taken from the role whose creation
     * triggered the request.
     */
    public @NotNull UUID roleId() {
        return this.roleId;
    }

    public @NotNull Instant createdOn() {
        return this.createdOn;
    }
}
