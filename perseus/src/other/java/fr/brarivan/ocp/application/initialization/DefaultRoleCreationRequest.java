/*
 * Event cause for the startup creation or update of default roles; its id is annotated NotNull.
 */
package fr.brarivan.ocp.application.initialization;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record DefaultRoleCreationRequest(@NotNull UUID id) implements ICause {

}
