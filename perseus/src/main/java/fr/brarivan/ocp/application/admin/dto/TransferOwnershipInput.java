/*
 * Carries the transferOwnership mutation arguments: the request id plus the usernames of the
 * current and new owner, each marked NotNull for bean validation.
 */
package fr.brarivan.ocp.application.admin.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record TransferOwnershipInput(@NotNull UUID id, @NotNull String currentOwner, @NotNull String newOwner) implements IInput {

    @NotNull
    @Override
    public UUID id() {
        return this.id;
    }

    @NotNull
    public String currentOwner() {
        return this.currentOwner;
    }

    @NotNull
    public String newOwner() {
        return this.newOwner;
    }
}
