package fr.brarivan.ocp.application.initialization;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * Request used to create default roles in a server.
 *
 * @param id
 *            The unique identifier of the request.
 */
public record DefaultRoleCreationRequest(@NotNull UUID id) implements ICause {

    @Override
    public @NotNull UUID id() {
        return this.id;
    }
}
