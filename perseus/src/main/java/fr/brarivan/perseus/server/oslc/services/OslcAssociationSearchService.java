/*
 * Builds read-side DTOs for OSLC associations, either light descriptors or full DTOs that add a
 * remote service provider lookup. Project-scoped queries require READ access, the
 * single-descriptor query returns empty without it, and the root services URI query checks
 * nothing. Both converters resolve the root services URI of the association's OAuth friend and
 * decode the stored options or fall back to defaults from the options service. They then attach
 * messages and write the options back when createdOn is null, so a read can also save to the
 * repository.
 */
package fr.brarivan.perseus.server.oslc.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IOslcAssociation;
import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.dto.oslc.OslcAssociationOptions;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationMessageSearchService;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationOptionsService;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationSearchService;
import fr.brarivan.perseus.server.oslc.api.IOslcLookup;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClientFactory;
import fr.brarivan.perseus.server.oslc.api.LookupException;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDTO;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDescriptorDTO;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProvider;
import fr.brarivan.perseus.server.repositories.IOslcAssociationRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class OslcAssociationSearchService implements IOslcAssociationSearchService {

    /**
     * Used only by convertToDTO to fetch the remote service provider of each association.
     */
    private final IOslcLookup oslcLookup;

    private final IOslcAssociationRepository oslcAssociationRepository;

    private final IOAuthFriendRepository oauthFriendRepository;

    private final ObjectMapper objectMapper;

    private final IProjectAccessLevelService projectAccessLevelService;

    /**
     * Creates one RDF client per OAuth friend; each client is closed right after its single
     * lookup.
     */
    private final IRdfRestClientFactory rdfRestClientFactory;

    private final IOslcAssociationMessageSearchService oslcAssociationMessageSearchService;

    /**
     * Supplies default options when an association has none stored.
     */
    private final IOslcAssociationOptionsService oslcAssociationOptionsService;

    public OslcAssociationSearchService(IOslcLookup oslcLookup, IOslcAssociationRepository oslcAssociationRepository,
            IOAuthFriendRepository oauthFriendRepository, ObjectMapper objectMapper,
            IProjectAccessLevelService projectAccessLevelService, IRdfRestClientFactory rdfRestClientFactory,
            IOslcAssociationMessageSearchService oslcAssociationMessageSearchService,
            IOslcAssociationOptionsService oslcAssociationOptionsService) {
        this.oslcLookup = Objects.requireNonNull(oslcLookup);
        this.oslcAssociationRepository = Objects.requireNonNull(oslcAssociationRepository);
        this.oauthFriendRepository = Objects.requireNonNull(oauthFriendRepository);
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
        this.rdfRestClientFactory = Objects.requireNonNull(rdfRestClientFactory);
        this.oslcAssociationMessageSearchService = Objects.requireNonNull(oslcAssociationMessageSearchService);
        this.oslcAssociationOptionsService = Objects.requireNonNull(oslcAssociationOptionsService);
    }

    @Override
    public List<OslcAssociationDescriptorDTO> getOslcAssociationDescriptorsByProjectId(String projectId) {
        // The access check runs before any association is loaded, converted or saved.
        projectAccessLevelService.checkAccessLevel(projectId, "READ");
        return oslcAssociationRepository.getByProjectId(projectId).stream().map(this::convertToDescriptorDTO)
                .toList();
    }

    @Override
    public List<OslcAssociationDescriptorDTO> getOslcAssociationDescriptorsByRootServicesUri(String rootServicesUri) {
        // Associations name their friend by key: those of the friend registered at this URI.
        return oauthFriendRepository.findByRootServicesUri(rootServicesUri)
                .map(friend -> oslcAssociationRepository.getByFriendKey(friend.getKey())).orElse(List.of()).stream()
                .map(this::convertToDescriptorDTO).toList();
    }

    @Override
    public List<OslcAssociationDTO> getOslcAssociationByProjectId(String projectId) throws AuthenticationRequired {
        // Each association costs one remote service provider lookup in convertToDTO, so the time
        // grows with the number of associations and the network latency.
        projectAccessLevelService.checkAccessLevel(projectId, "READ");
        List<OslcAssociationDTO> res = new ArrayList<>();
        for (IOslcAssociation association : oslcAssociationRepository.getByProjectId(projectId)) {
            res.add(convertToDTO(association));
        }
        return res;
    }

    @Override
    public Optional<OslcAssociationDescriptorDTO> getOslcAssociationDescriptor(UUID associationId) {
        // Returns empty both for an unknown id and for missing READ access, so callers cannot tell
        // the two apart.
        return oslcAssociationRepository.findById(associationId)
                .filter(association -> projectAccessLevelService.hasAccessLevel(association.getProjectId(), "READ"))
                .map(this::convertToDescriptorDTO);
    }

    /**
     * Builds a descriptor without contacting the remote server, but may still save the association
     * when its options lack createdOn.
     */
    private OslcAssociationDescriptorDTO convertToDescriptorDTO(IOslcAssociation oslcAssociation) {
        OslcAssociationDescriptorDTO associationDTO = new OslcAssociationDescriptorDTO();
        associationDTO.setUid(oslcAssociation.getId());
        associationDTO.setServiceProviderURI(oslcAssociation.getServiceProviderURI());
        // Left null when no OAuth friend matches the stored friend key.
        associationDTO.setRootServicesURI(oauthFriendRepository.findById(oslcAssociation.getFriendKey()).map(OAuthFriend::getRootServicesUri).orElse(null));
        associationDTO.setServiceProviderTitle(oslcAssociation.getServiceProviderTitle());
        associationDTO.setProjectId(oslcAssociation.getProjectId());
        OslcAssociationOptions options;
        if (oslcAssociation.getOptions() != null) {
            try {
                options = objectMapper.readerFor(OslcAssociationOptions.class)
                        .readValue(oslcAssociation.getOptions());
            } catch (IOException e) {
                // Corrupt stored JSON becomes an unchecked IllegalStateException, which aborts the
                // whole list being built by the caller.
                throw new IllegalStateException(e);
            }
        } else {
            // No options stored yet, initialize default options
            options = oslcAssociationOptionsService.createDefaultOptions(oslcAssociation.getServiceProviderURI());
        }
        associationDTO.setOptions(options);
        associationDTO.setMessages(oslcAssociationMessageSearchService.getMessages(oslcAssociation.getId()));

        // This code never sets createdOn itself, so while the options class leaves it null, each
        // read of this association saves the options again.
        if (options.getCreatedOn() == null) {
            // Persist the options when no creation date is set yet
            oslcAssociation.setOptions(objectMapper.valueToTree(options));
            oslcAssociationRepository.save(oslcAssociation);
        }
        return associationDTO;
    }

    /**
     * Same mapping as convertToDescriptorDTO, plus a live service provider lookup through the
     * friend's RDF client.
     */
    private OslcAssociationDTO convertToDTO(IOslcAssociation oslcAssociation) throws AuthenticationRequired {
        OslcAssociationDTO associationDTO = new OslcAssociationDTO();
        associationDTO.setUid(oslcAssociation.getId());
        associationDTO.setProjectId(oslcAssociation.getProjectId());
        associationDTO.setServiceProviderTitle(oslcAssociation.getServiceProviderTitle());
        associationDTO.setRootServicesURI(oauthFriendRepository.findById(oslcAssociation.getFriendKey()).map(OAuthFriend::getRootServicesUri).orElse(null));
        Optional<OAuthFriend> optFriend = oauthFriendRepository.findById(oslcAssociation.getFriendKey());
        if (optFriend.isPresent()) {
            // Try-with-resources closes the client even when the lookup fails, and an IOException
            // raised while closing is caught by the same handler.
            try (IRdfRestClient rdfRestClient = rdfRestClientFactory.createRdfRestClient(optFriend.get())) {
                // Only IOException and LookupException are swallowed; any other runtime exception
                // from the lookup propagates and aborts the conversion.
                ServiceProvider serviceProvider = oslcLookup.lookupServiceProvider(rdfRestClient,
                        oslcAssociation.getServiceProviderURI());
                associationDTO.setServiceProvider(serviceProvider);
            } catch (IOException | LookupException e) {
                // Lookup failures leave the service provider unset
            }
        }
        OslcAssociationOptions options;
        if (oslcAssociation.getOptions() != null) {
            try {
                options = objectMapper.readerFor(OslcAssociationOptions.class)
                        .readValue(oslcAssociation.getOptions());
            } catch (IOException e) {
                // As in the descriptor path, unreadable stored options fail the conversion instead
                // of falling back to defaults.
                throw new IllegalStateException(e);
            }
        } else {
            // No options stored yet, initialize default options
            options = oslcAssociationOptionsService.createDefaultOptions(oslcAssociation.getServiceProviderURI());
        }
        associationDTO.setOptions(options);
        associationDTO.setMessages(oslcAssociationMessageSearchService.getMessages(oslcAssociation.getId()));
        // Same write-back rule as the descriptor converter; it also runs inside a READ-only query
        // and saves through the repository.
        if (options.getCreatedOn() == null) {
            // Persist the options when no creation date is set yet
            oslcAssociation.setOptions(objectMapper.valueToTree(options));
            oslcAssociationRepository.save(oslcAssociation);
        }
        return associationDTO;
    }

}
