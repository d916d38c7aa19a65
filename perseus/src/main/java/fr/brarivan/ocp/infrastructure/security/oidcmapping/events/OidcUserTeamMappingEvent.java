/*
 * Sirius event cause holding a single UUID, the team counterpart of the organisation mapping
 * event; its id() override only restates the record accessor with @NotNull.
 */
package fr.brarivan.ocp.infrastructure.security.oidcmapping.events;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record OidcUserTeamMappingEvent(@NotNull UUID id) implements ICause {

        @Override
        public @NotNull UUID id() {
            return this.id;
        }
    }
