/*
 * Manages OSLC associations, each tying a project to an OAuth friend and a service provider URI,
 * with options stored as a JSON node. Reads check READ access on the project and turn entities
 * into DTOs, loading the friend for each one. Create and delete check ADMIN access, publish an
 * event, change the repository and then dispatch the input as a mutation to the project's editing
 * context so the front end refreshes. Option updates read the stored JSON into
 * OslcAssociationOptions, change fields and write it back. When an OAuthFriendDeleted event
 * arrives, each association of that friend is removed through the same delete path.
 */
package fr.brarivan.perseus.server.oslc.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IOslcAssociation;
import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.dto.oslc.OslcAssociationOptions;
import fr.brarivan.perseus.server.oauth.app.graphql.OAuthFriendDTO;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.oauth.services.OAuthFriendDeleted;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationService;
import fr.brarivan.perseus.server.oslc.api.IOslcLookup;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClientFactory;
import fr.brarivan.perseus.server.oslc.api.LookupException;
import fr.brarivan.perseus.server.oslc.api.OslcAssociationCreatedEvent;
import fr.brarivan.perseus.server.oslc.api.OslcAssociationDeletedEvent;
import fr.brarivan.perseus.server.oslc.api.graphql.CreateOslcAssociationInput;
import fr.brarivan.perseus.server.oslc.api.graphql.CreateOslcAssociationSuccessPayload;
import fr.brarivan.perseus.server.oslc.api.graphql.DeleteOslcAssociationInput;
import fr.brarivan.perseus.server.oslc.api.graphql.DeleteOslcAssociationSuccessPayload;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateOslcAssociationOptionsInput;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateOslcAssociationOptionsSuccessPayload;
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

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OslcAssociationService implements IOslcAssociationService, ApplicationContextAware {
    private final IPerseusFactory perseusFactory;

    private final IOslcLookup oslcLookup;

    private final IOslcAssociationRepository oslcAssociationRepository;

    private final IOAuthFriendRepository oauthFriendRepository;

    /**
     * Converts the stored options JsonNode to OslcAssociationOptions and back; every option read
     * and write in this class goes through it.
     */
    private final ObjectMapper objectMapper;

    /**
     * Source of localized error messages, such as the one returned for an unknown friend key.
     */
    private final MessageSourceAccessor oslcMessageSourceAccessor;

    private final IProjectAccessLevelService projectAccessLevelService;

    private final IProjectEditingContextService projectEditingContextService;

    private final IRdfRestClientFactory rdfRestClientFactory;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Set by Spring through setApplicationContext after construction; create and delete fetch the
     * IEditingContextDispatcher from it on each call.
     */
    private ApplicationContext applicationContext;

    public OslcAssociationService(IPerseusFactory perseusFactory, IOslcLookup oslcLookup, IOslcAssociationRepository oslcAssociationRepository,
                                  IOAuthFriendRepository oauthFriendRepository, ObjectMapper objectMapper,
                                  MessageSourceAccessor oslcMessageSourceAccessor, IProjectAccessLevelService projectAccessLevelService,
                                  IProjectEditingContextService projectEditingContextService,
                                  IRdfRestClientFactory rdfRestClientFactory,
                                  ApplicationEventPublisher eventPublisher) {
        this.perseusFactory = Objects.requireNonNull(perseusFactory);
        this.oslcLookup = Objects.requireNonNull(oslcLookup);
        this.oslcAssociationRepository = Objects.requireNonNull(oslcAssociationRepository);
        this.oauthFriendRepository = Objects.requireNonNull(oauthFriendRepository);
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.oslcMessageSourceAccessor = Objects.requireNonNull(oslcMessageSourceAccessor);
        this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
        this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
        this.rdfRestClientFactory = Objects.requireNonNull(rdfRestClientFactory);
        this.eventPublisher = Objects.requireNonNull(eventPublisher);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Used to look up the editing context dispatcher when a mutation has to be dispatched
        this.applicationContext = applicationContext;

    }

    /**
     * Descriptor DTOs carry the stored fields and options but make no remote call, unlike
     * getOslcAssociations. Converting may still save an association whose options lack createdOn.
     */
    @Override
    public List<OslcAssociationDescriptorDTO> getOslcAssociationDescriptors(String projectId) {
        projectAccessLevelService.checkAccessLevel(projectId, "READ");
        return this.oslcAssociationRepository.getByProjectId(projectId).stream()
                .map(this::convertToDescriptorDTO)
                .toList();
    }

    @Override
    public List<OslcAssociationDTO> getOslcAssociations(String projectId) throws AuthenticationRequired {
        projectAccessLevelService.checkAccessLevel(projectId, "READ");

        var res = new ArrayList<OslcAssociationDTO>();

        // Each conversion contacts the friend's server to resolve the service provider, so the
        // loop costs one remote lookup per association.
        for (IOslcAssociation association : oslcAssociationRepository.getByProjectId(projectId)) {

            res.add(this.convertToDTO(association));
        }
        return res;
    }

    /**
     * An unknown friend key yields an ErrorPayload and nothing is saved. Otherwise the entity gets
     * a random UUID and the input's fields, but no options, so the descriptor built below falls
     * back to createDefaultOptions.
     */
    @Override
    @PreAuthorize("isAuthenticated()")
    @Transactional
    public IPayload createAssociation(CreateOslcAssociationInput input) {

        projectAccessLevelService.checkAccessLevel(input.projectId(), "ADMIN");
        IPayload result;
        Optional<? extends IOAuthFriend> friend = oauthFriendRepository.findById(input.oauthFriendKey());
        if (friend.isEmpty()) {
            result = new ErrorPayload(input.id(),
                    this.oslcMessageSourceAccessor.getMessage("friend.not.found", new Object[] {input.oauthFriendKey()}));
        } else {
            var entity = this.perseusFactory.newOslcAssociation();
            entity.setId(UUID.randomUUID());
            entity.setFriendKey(input.oauthFriendKey());
            entity.setProjectId(input.projectId());
            entity.setServiceProviderURI(input.serviceProviderURI());
            entity.setServiceProviderTitle(input.serviceProviderTitle());

            // Published before save, so listeners that run synchronously see the entity before it
            // is stored; the event gets its own random UUID, separate from the entity id.
            eventPublisher.publishEvent(new OslcAssociationCreatedEvent(UUID.randomUUID(), input, entity, this));

            this.oslcAssociationRepository.save(entity);
            result = new CreateOslcAssociationSuccessPayload(input.id(), String.valueOf(entity.getId()), this.convertToDescriptorDTO(entity));
            // notify front to update associationDescriptorDTOs
            final String editingContextId = this.projectEditingContextService.getEditingContextId(input.projectId()).get();
            final IEditingContextDispatcher editingContextDispatcher = this.applicationContext.getBean(IEditingContextDispatcher.class);
            editingContextDispatcher.dispatchMutation(editingContextId, input);
        }
        return result;
    }

    @Override
    @PreAuthorize("isAuthenticated()")
    @Transactional
    public IPayload deleteAssociation(DeleteOslcAssociationInput input) {

        projectAccessLevelService.checkAccessLevel(input.projectId(), "ADMIN");

        // An association stored under another project is refused with an ErrorPayload. An ID with
        // no association passes this check, and the event, deleteById and dispatch still run.
        Optional<IOslcAssociation> existing = this.oslcAssociationRepository.findById(input.associationId());
        if (existing.isPresent() && !Objects.equals(existing.get().getProjectId(), input.projectId())) {
            return new ErrorPayload(input.id(), "Association " + input.associationId() + " does not belong to project " + input.projectId());
        }

        // The event is published before the row is removed and carries only the association ID,
        // not the entity.
        eventPublisher.publishEvent(new OslcAssociationDeletedEvent(UUID.randomUUID(), input, input.associationId(), this));

        this.oslcAssociationRepository.deleteById(input.associationId());

        final String editingContextId = this.projectEditingContextService.getEditingContextId(input.projectId()).get();
        final IEditingContextDispatcher editingContextDispatcher = this.applicationContext.getBean(IEditingContextDispatcher.class);
        editingContextDispatcher.dispatchMutation(editingContextId, input);
        return new DeleteOslcAssociationSuccessPayload(input.id(), String.valueOf(input.associationId()), input.associationId());
    }

    @Override
    @PreAuthorize("isAuthenticated()")
    @Transactional
    public IPayload updateAssociationOptions(UpdateOslcAssociationOptionsInput input) {
        // The access check needs the association's project, so the lookup comes first; an unknown
        // ID throws NoSuchElementException instead of returning an ErrorPayload.
        var oslcAssociation = this.oslcAssociationRepository.findById(input.associationId()).orElseThrow();
        projectAccessLevelService.checkAccessLevel(oslcAssociation.getProjectId(), "ADMIN");
        try {
            final OslcAssociationOptions existingOptions = this.objectMapper.readerFor(OslcAssociationOptions.class).readValue(oslcAssociation.getOptions());
            // Only the three dialog flags are overwritten; the other fields of
            // OslcAssociationOptions keep their stored values through the read and write.
            existingOptions.setSelectionDialogs(input.selectionDialogs());
            existingOptions.setCreationDialogs(input.creationDialogs());
            existingOptions.setMultipleCreation(input.multipleCreation());
            oslcAssociation.setOptions(this.objectMapper.valueToTree(existingOptions));
            this.oslcAssociationRepository.save(oslcAssociation);
            return new UpdateOslcAssociationOptionsSuccessPayload(input.id());

        } catch (IOException e) {
            // Stored JSON that cannot be read as OslcAssociationOptions ends here, and nothing is
            // saved.
            return new ErrorPayload(input.id(), e.getMessage());
        }
    }

    @Override
    @PreAuthorize("isAuthenticated()")
    @Transactional
    public void saveOslcAssociationCustomOption(UUID associationId, String optionKey, String value) throws IOException {
        // Unlike the conversions, this requires stored options: an unknown ID or an association
        // with null options throws NoSuchElementException.
        var oslcAssociation = this.oslcAssociationRepository.findById(associationId).orElseThrow();

        final JsonNode optionsString = Optional.ofNullable(oslcAssociation.getOptions()).orElseThrow();

        final OslcAssociationOptions existingOptions = this.objectMapper.readerFor(OslcAssociationOptions.class).readValue(optionsString);
        // A null value removes the key from the custom map. For example, key "x" with null deletes
        // "x", while key "x" with "y" sets "x" to "y".
        if (value == null) {
            existingOptions.getCustom().remove(optionKey);
        } else {
            existingOptions.getCustom().put(optionKey, value);
        }
        oslcAssociation.setOptions(this.objectMapper.valueToTree(existingOptions));
        this.oslcAssociationRepository.save(oslcAssociation);
    }

    @Override
    @PreAuthorize("isAuthenticated()")
    public Optional<OslcAssociationOptions> getOslcAssociationOptions(UUID associationId) throws IOException {
        // flatMap(Optional::ofNullable) turns null options into empty, so an unknown ID and an
        // association without options both return empty. No default options are built here.
        final Optional<JsonNode> optOptionsNode = this.oslcAssociationRepository.findById(associationId)
                .map(IOslcAssociation::getOptions)
                .flatMap(Optional::ofNullable);
        if (optOptionsNode.isPresent()) {
            return Optional.of(this.objectMapper.readerFor(OslcAssociationOptions.class).readValue(optOptionsNode.get()));
        }
        return Optional.empty();
    }

    private OslcAssociationDescriptorDTO convertToDescriptorDTO(IOslcAssociation oslcAssociation) {
        OslcAssociationDescriptorDTO associationDTO = new OslcAssociationDescriptorDTO();
        // The friend must exist, or orElseThrow throws NoSuchElementException and the whole
        // listing fails.
        var friend = this.oauthFriendRepository.findById(oslcAssociation.getFriendKey()).orElseThrow();
        var oAuthFriendDTO = new OAuthFriendDTO();
        oAuthFriendDTO.setKey(friend.getKey());
        oAuthFriendDTO.setName(friend.getName());
        var rootServicesURI = friend.getRootServicesURI();
        oAuthFriendDTO.setRootServicesURI(rootServicesURI);
        associationDTO.setUid(oslcAssociation.getId());
        associationDTO.setOauthFriend(oAuthFriendDTO);
        associationDTO.setServiceProviderURI(oslcAssociation.getServiceProviderURI());
        associationDTO.setServiceProviderTitle(oslcAssociation.getServiceProviderTitle());
        associationDTO.setProjectId(oslcAssociation.getProjectId());
        OslcAssociationOptions options;
        if (oslcAssociation.getOptions() != null) {
            try {
                options = this.objectMapper.readerFor(OslcAssociationOptions.class).readValue(oslcAssociation.getOptions());
            } catch (IOException e) {
                // Unreadable stored options are rethrown unchecked, so the caller cannot catch an
                // IOException here.
                throw new IllegalStateException(e);
            }
        } else {
            options = this.createDefaultOptions(oslcAssociation.getServiceProviderURI());
        }
        associationDTO.setOptions(options);
        // Options without createdOn are serialized and saved. Stored options can thus be created
        // by a read, and this save repeats on every conversion while createdOn stays null.
        if (options.getCreatedOn() == null) {
            oslcAssociation.setOptions(this.objectMapper.valueToTree(options));
            this.oslcAssociationRepository.save(oslcAssociation);
        }
        return associationDTO;
    }


    /**
     * Same friend and options mapping as convertToDescriptorDTO, plus a remote service provider
     * lookup through a client built for the friend.
     */
    private OslcAssociationDTO convertToDTO(IOslcAssociation oslcAssociation) throws AuthenticationRequired {

        OslcAssociationDTO associationDTO = new OslcAssociationDTO();
        var friend = this.oauthFriendRepository.findById(oslcAssociation.getFriendKey()).orElseThrow();
        var oAuthFriendDTO = new OAuthFriendDTO();
        oAuthFriendDTO.setKey(friend.getKey());
        oAuthFriendDTO.setName(friend.getName());
        var rootServicesURI = friend.getRootServicesURI();
        oAuthFriendDTO.setRootServicesURI(rootServicesURI);
        associationDTO.setUid(oslcAssociation.getId());
        associationDTO.setOauthFriend(oAuthFriendDTO);
        associationDTO.setProjectId(oslcAssociation.getProjectId());
        associationDTO.setServiceProviderTitle(oslcAssociation.getServiceProviderTitle());

        // Look up the service provider; it stays unset when it cannot be reached
        try (IRdfRestClient rdfRestClient = this.rdfRestClientFactory.createRdfRestClient(friend);) {
            // try-with-resources closes the client even when the lookup throws. Only IOException
            // and LookupException are caught, so any other runtime exception still leaves
            // getOslcAssociations.
            ServiceProvider serviceProvider = this.oslcLookup.lookupServiceProvider(rdfRestClient, oslcAssociation.getServiceProviderURI());
            associationDTO.setServiceProvider(serviceProvider);
        } catch (IOException | LookupException e) {
            // Do not block further processing
        }

        OslcAssociationOptions options;
        if (oslcAssociation.getOptions() != null) {
            try {
                options = this.objectMapper.readerFor(OslcAssociationOptions.class).readValue(oslcAssociation.getOptions());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } else {
            options = this.createDefaultOptions(oslcAssociation.getServiceProviderURI());
        }

        associationDTO.setOptions(options);
        // Same write-back as in convertToDescriptorDTO: options without createdOn are saved during
        // this read.
        if (options.getCreatedOn() == null) {
            oslcAssociation.setOptions(this.objectMapper.valueToTree(options));

            this.oslcAssociationRepository.save(oslcAssociation);
        }
        return associationDTO;
    }

    @Override
    public Optional<OslcAssociationDescriptorDTO> findAssociation(UUID associationId) {
        // An association the caller cannot read is filtered out, so it returns empty, the same as
        // a missing one, with no error.
        return this.oslcAssociationRepository.findById(associationId)
                .filter(assoc -> projectAccessLevelService.hasAccessLevel(assoc.getProjectId(), "READ"))
                .map(this::convertToDescriptorDTO);
    }

    @EventListener
    public void onFriendDeleted(OAuthFriendDeleted event) {
        // Each association of the deleted friend goes through deleteAssociation, so each gets its
        // own ADMIN check, deletion event and dispatch. The event's id is reused as the mutation
        // id for all of them.
        List<IOslcAssociation> toDelete = this.oslcAssociationRepository.getByFriendKey(event.getFriendKey());
        for (var association : toDelete) {
            deleteAssociation(new DeleteOslcAssociationInput(event.id(), association.getId(),
                    association.getProjectId()));
        }
    }

    @Override
    public OslcAssociationOptions createDefaultOptions(String serviceProviderURI) {
        final var options = new OslcAssociationOptions();
        // Multiple creation is on only when the URI contains this path fragment; any other URI
        // gives false, and a null URI throws NullPointerException.
        final var defaultMultipleCreation = serviceProviderURI.contains("polarion/oslc/services");
        // Selection and creation dialogs are always on by default.
        options.setSelectionDialogs(true);
        options.setCreationDialogs(true);
        options.setMultipleCreation(defaultMultipleCreation);
        return options;
    }
}
