/*
 * Immutable record for one link: its id, artifact URL, optional configuration id and title. All
 * four components must be non-null, so a missing configuration must be passed as an empty Optional
 * rather than null.
 */
package fr.brarivan.perseus.server.oslc.dto;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record OslcLinkData(UUID id, String artifactUrl, Optional<UUID> configurationId, String title) {

    public OslcLinkData(UUID id, String artifactUrl, Optional<UUID> configurationId, String title) {
        this.id =  Objects.requireNonNull(id);
        this.artifactUrl = Objects.requireNonNull(artifactUrl);
        this.configurationId = Objects.requireNonNull(configurationId);
        this.title = Objects.requireNonNull(title);
    }

}
