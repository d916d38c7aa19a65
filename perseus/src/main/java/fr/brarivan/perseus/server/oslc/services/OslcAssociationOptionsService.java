/*
 * Reads, updates and creates the JSON options stored on an OSLC association. Each write method
 * loads the association by id and requires ADMIN access on its project. It then turns the stored
 * JSON tree into OslcAssociationOptions with the shared ObjectMapper, changes fields, converts the
 * object back to a tree and saves it through the repository. The read method does no access check
 * and returns empty when no options are stored, while createDefaultOptions only builds an unsaved
 * object from the service provider URI.
 */
package fr.brarivan.perseus.server.oslc.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IOslcAssociation;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.dto.oslc.OslcAssociationOptions;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationOptionsService;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateOslcAssociationOptionsInput;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateOslcAssociationOptionsSuccessPayload;
import fr.brarivan.perseus.server.repositories.IOslcAssociationRepository;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OslcAssociationOptionsService implements IOslcAssociationOptionsService {

    private final IOslcAssociationRepository oslcAssociationRepository;

    private final ObjectMapper objectMapper;

    private final IProjectAccessLevelService projectAccessLevelService;

    public OslcAssociationOptionsService(IOslcAssociationRepository oslcAssociationRepository,
            ObjectMapper objectMapper, IProjectAccessLevelService projectAccessLevelService) {
        this.oslcAssociationRepository = Objects.requireNonNull(oslcAssociationRepository);
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
    }

    @Override
    @PreAuthorize("isAuthenticated()")
    @Transactional
    public IPayload updateAssociationOptions(UpdateOslcAssociationOptionsInput input) {
        // An unknown id throws NoSuchElementException here, before the access check, so it never
        // becomes an ErrorPayload.
        IOslcAssociation oslcAssociation = oslcAssociationRepository.findById(input.associationId()).orElseThrow();
        this.projectAccessLevelService.checkAccessLevel(oslcAssociation.getProjectId(), "ADMIN");
        try {
            // Only an IOException from reading the stored JSON is turned into an ErrorPayload
            // tagged with the input id; lookup and access failures propagate to the caller.
            OslcAssociationOptions options = objectMapper.readerFor(OslcAssociationOptions.class)
                    .readValue(oslcAssociation.getOptions());
            // Only the three dialog flags are replaced, so custom entries and any other fields
            // read from the stored JSON are written back unchanged.
            options.setSelectionDialogs(input.selectionDialogs());
            options.setCreationDialogs(input.creationDialogs());
            options.setMultipleCreation(input.multipleCreation());
            oslcAssociation.setOptions(objectMapper.valueToTree(options));
            oslcAssociationRepository.save(oslcAssociation);
            return new UpdateOslcAssociationOptionsSuccessPayload(input.id());
        } catch (IOException e) {
            return new ErrorPayload(input.id(), e.getMessage());
        }
    }

    @Override
    @PreAuthorize("isAuthenticated()")
    @Transactional
    public void saveOslcAssociationCustomOption(UUID associationId, String optionKey, Object value)
            throws IOException {
        IOslcAssociation oslcAssociation = oslcAssociationRepository.findById(associationId).orElseThrow();
        this.projectAccessLevelService.checkAccessLevel(oslcAssociation.getProjectId(), "ADMIN");
        // Unlike the update method, a null options tree fails here with NoSuchElementException
        // instead of reaching the reader.
        final JsonNode jsonNode = Optional.ofNullable(oslcAssociation.getOptions()).orElseThrow();
        OslcAssociationOptions options = objectMapper.readerFor(OslcAssociationOptions.class).readValue(jsonNode);
        // A null value deletes the key, so callers clear a custom option by passing null; putting
        // an existing key overwrites its previous value.
        if (value == null) {
            options.getCustom().remove(optionKey);
        } else {
            options.getCustom().put(optionKey, value);
        }
        oslcAssociation.setOptions(objectMapper.valueToTree(options));
        oslcAssociationRepository.save(oslcAssociation);
    }

    @Override
    public Optional<OslcAssociationOptions> uncheckedGetOslcAssociationOptions(UUID associationId) throws IOException {
        IOslcAssociation oslcAssociation = oslcAssociationRepository.findById(associationId).orElseThrow();
        Optional<JsonNode> optOptionsNode = Optional.ofNullable(oslcAssociation.getOptions());
        if (optOptionsNode.isPresent()) {
            return Optional.of(
                    objectMapper.readerFor(OslcAssociationOptions.class).readValue(optOptionsNode.get()));
        }
        return Optional.empty();
    }

    @Override
    public OslcAssociationOptions createDefaultOptions(String serviceProviderURI) {
        OslcAssociationOptions options = new OslcAssociationOptions();
        // Multiple creation is enabled by default only for Polarion service providers
        boolean defaultMultipleCreation = serviceProviderURI.contains("polarion/oslc/services");
        // Selection and creation dialogs are enabled by default
        options.setSelectionDialogs(true);
        options.setCreationDialogs(true);
        options.setMultipleCreation(defaultMultipleCreation);
        // The object is not saved here, and every field not set above keeps the class default.
        return options;
    }

}
