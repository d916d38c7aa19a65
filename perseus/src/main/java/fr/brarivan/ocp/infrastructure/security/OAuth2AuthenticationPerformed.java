/*
 * Event cause record holding only a UUID id.
 */
package fr.brarivan.ocp.infrastructure.security;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record OAuth2AuthenticationPerformed(UUID id) implements ICause {

}
