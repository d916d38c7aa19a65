/*
 * Reads the Polarion attachment configuration stored in an OSLC association's options. Two entry
 * points select the association among a project's descriptors. One uses the service provider URI
 * directly. The other rebuilds that URI from an artifact URL and the OAuth friend serving it. Both
 * then convert the custom option with Jackson and keep the result only when enabled is true.
 * getConfiguration performs the conversion without that filter.
 */
package fr.brarivan.perseus.server.polarion.domain.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.dto.oslc.OslcAssociationOptions;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationSearchService;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDescriptorDTO;
import fr.brarivan.perseus.server.polarion.PolarionUriUtils;
import fr.brarivan.perseus.server.polarion.domain.api.IPolarionAttachmentConfigurationSearchService;
import fr.brarivan.perseus.server.polarion.domain.api.PolarionAttachmentConfiguration;

import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class PolarionAttachmentConfigurationSearchService implements IPolarionAttachmentConfigurationSearchService {

    private final IOAuthFriendService oauthFriendService;

    private final IOslcAssociationSearchService oslcAssociationSearchService;

    private final ObjectMapper objectMapper;

    public PolarionAttachmentConfigurationSearchService(IOAuthFriendService oauthFriendService, IOslcAssociationSearchService oslcAssociationSearchService,
            ObjectMapper objectMapper) {
        this.oauthFriendService = Objects.requireNonNull(oauthFriendService);
        this.oslcAssociationSearchService = Objects.requireNonNull(oslcAssociationSearchService);
        this.objectMapper = Objects.requireNonNull(objectMapper);
    }

    @Override
    public Optional<PolarionAttachmentConfiguration> findActiveConfigurationByArtifactUrl(String projectId, String artifactUrl) {
        return findAssociationByArtifactUrl(projectId, artifactUrl).flatMap(this::findActiveConfiguration);
    }

    @Override
    public Optional<PolarionAttachmentConfiguration> findActiveConfigurationByAssociationUri(String projectId, String associationUri) {
        // Compares the service provider URI by exact string equality and keeps the first match in
        // the order the search service returns; no match yields empty.
        return oslcAssociationSearchService.getOslcAssociationDescriptorsByProjectId(projectId).stream().filter(association -> association.getServiceProviderURI().equals(associationUri)).findFirst().flatMap(this::findActiveConfiguration);
    }

    private Optional<PolarionAttachmentConfiguration> findActiveConfiguration(OslcAssociationDescriptorDTO association) {
        // Null options yield empty, and a configuration whose enabled is false is dropped as well,
        // so callers can't tell disabled from unconfigured.
        return Optional.ofNullable(association.getOptions()).flatMap(this::getConfiguration).filter(PolarionAttachmentConfiguration::enabled);
    }

    @Override
    public Optional<PolarionAttachmentConfiguration> getConfiguration(OslcAssociationOptions associationOptions) {
        // associationOptions must not be null. Missing custom options or no entry under the key
        // give empty. An entry {"enabled": true, "workitemType": "task", "internalLinkType":
        // "relates"} becomes a record with those component values, and an entry without enabled
        // gets false. An entry Jackson can't convert throws IllegalArgumentException.
        return Optional.ofNullable(associationOptions.getCustom())
                .flatMap(custom -> Optional.ofNullable(custom.get(PolarionAttachmentConfiguration.ASSOCIATION_OPTION_KEY)))
                .flatMap(node -> Optional.ofNullable(objectMapper.convertValue(node, PolarionAttachmentConfiguration.class)));
    }

    private Optional<OslcAssociationDescriptorDTO> findAssociationByArtifactUrl(String projectId, String artifactUrl) {
        // No OAuth friend for the artifact URL yields empty before any association is read.
        return oauthFriendService.findOAuthFriendForResource(artifactUrl).flatMap(friend -> {
            try {
                // The host comes from the friend's root services URI, not from the artifact URL.
                // The project id is extracted from the artifact URL relative to that host, and the
                // service provider URL is rebuilt from both for comparison.
                var host = PolarionUriUtils.getPolarionServerHost(friend.getRootServicesUri());
                var polarionProjectId = PolarionUriUtils.extractPolarionProjectIdFromItemUri(host, artifactUrl);
                var serviceProviderUrl = PolarionUriUtils.createServiceProviderURL(host, polarionProjectId);

                return oslcAssociationSearchService.getOslcAssociationDescriptorsByProjectId(projectId).stream().filter(association -> association.getServiceProviderURI().equals(serviceProviderUrl)).findFirst();
            } catch (@SuppressWarnings("unused") IllegalArgumentException e) {
                return Optional.empty();
            }
        });
    }

}
