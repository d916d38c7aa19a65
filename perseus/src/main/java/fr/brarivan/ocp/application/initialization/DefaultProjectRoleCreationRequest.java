/*
 * Record used as the event cause when the default project roles are created or updated at startup.
 */
package fr.brarivan.ocp.application.initialization;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record DefaultProjectRoleCreationRequest(UUID id) implements ICause {

}
