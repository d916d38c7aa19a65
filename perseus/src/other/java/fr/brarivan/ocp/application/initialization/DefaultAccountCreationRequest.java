/*
 * Record used as the event cause when the default system and admin accounts are created.
 */
package fr.brarivan.ocp.application.initialization;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record DefaultAccountCreationRequest(UUID id) implements ICause {

}
