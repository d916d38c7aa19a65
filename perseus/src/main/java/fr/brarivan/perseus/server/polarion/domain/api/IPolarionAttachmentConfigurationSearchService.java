package fr.brarivan.perseus.server.polarion.domain.api;

import fr.brarivan.perseus.server.dto.oslc.OslcAssociationOptions;

import java.util.Optional;

/**
 * Looks up the attachment configuration stored in the custom options of an OSLC association.
 */
public interface IPolarionAttachmentConfigurationSearchService {

    /**
     * Returns the configuration whether it is enabled or not.
     */
    Optional<PolarionAttachmentConfiguration> getConfiguration(OslcAssociationOptions associationOptions);

    /**
     * Find an active Polarion attachment configuration for the Polarion association containing the given artifact url.
     */
    Optional<PolarionAttachmentConfiguration> findActiveConfigurationByArtifactUrl(String projectId, String artifactUrl);

    /**
     * Find an active Polarion attachment configuration from the Polarion association with the given id (which is the service
     * provider url in the framework's language).
     */
    Optional<PolarionAttachmentConfiguration> findActiveConfigurationByAssociationUri(String projectId, String associationUri);

}
