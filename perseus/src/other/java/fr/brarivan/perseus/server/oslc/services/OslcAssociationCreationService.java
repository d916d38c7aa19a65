/*
 * Creates an OSLC association for a project from a known OAuth friend, found by its root services
 * URI, and returns the new association as a descriptor. After an ADMIN check on the project, a
 * missing friend yields an ErrorPayload and nothing else. Otherwise default options are built from
 * the service provider URI and stamped with the creation time and user. They are stored as a JSON
 * tree on a new entity from the factory. A created event is published before the save, then the
 * input is dispatched to the project's editing context and a success payload carries the
 * descriptor.
 */
package fr.brarivan.perseus.server.oslc.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IOslcAssociation;
import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.dto.oslc.OslcAssociationOptions;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationCreationService;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationOptionsService;
import fr.brarivan.perseus.server.oslc.api.OslcAssociationCreatedEvent;
import fr.brarivan.perseus.server.oslc.api.graphql.CreateOslcAssociationInput;
import fr.brarivan.perseus.server.oslc.api.graphql.CreateOslcAssociationSuccessPayload;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDescriptorDTO;
import fr.brarivan.perseus.server.repositories.IOslcAssociationRepository;

import java.time.Clock;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OslcAssociationCreationService implements IOslcAssociationCreationService, ApplicationContextAware {

	private final IPerseusFactory perseusFactory;

	private final IOslcAssociationRepository oslcAssociationRepository;

	private final IOAuthFriendRepository oauthFriendRepository;

	private final ObjectMapper objectMapper;

	private final MessageSourceAccessor oslcMessageSourceAccessor;

	private final IProjectAccessLevelService projectAccessLevelService;

	private final IProjectEditingContextService projectEditingContextService;

	private final ApplicationEventPublisher eventPublisher;

	private final IOslcAssociationOptionsService oslcAssociationOptionsService;

	private final Clock clock;

	/**
	 * Set after construction through setApplicationContext and used only to look up the
	 * editing-context dispatcher, so it must be set before createAssociation runs.
	 */
	private ApplicationContext applicationContext;

	public OslcAssociationCreationService(IPerseusFactory perseusFactory,
			IOslcAssociationRepository oslcAssociationRepository, IOAuthFriendRepository oauthFriendRepository,
			ObjectMapper objectMapper, MessageSourceAccessor oslcMessageSourceAccessor,
			IProjectAccessLevelService projectAccessLevelService,
			IProjectEditingContextService projectEditingContextService, ApplicationEventPublisher eventPublisher,
			IOslcAssociationOptionsService oslcAssociationOptionsService, @Qualifier("microSecondClock") Clock clock) {
		this.perseusFactory = Objects.requireNonNull(perseusFactory);
		this.oslcAssociationRepository = Objects.requireNonNull(oslcAssociationRepository);
		this.oauthFriendRepository = Objects.requireNonNull(oauthFriendRepository);
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.oslcMessageSourceAccessor = Objects.requireNonNull(oslcMessageSourceAccessor);
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
		this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
		this.eventPublisher = Objects.requireNonNull(eventPublisher);
		this.oslcAssociationOptionsService = Objects.requireNonNull(oslcAssociationOptionsService);
		this.clock = Objects.requireNonNull(clock);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@PreAuthorize("isAuthenticated()")
	@Override
	@Transactional
	public IPayload createAssociation(CreateOslcAssociationInput input) {
		// Runs before any lookup, and its return value is not used, so the method carries on
		// unless this call throws.
		this.projectAccessLevelService.checkAccessLevel(input.projectId(), "ADMIN");

		// Only the root services URI selects the friend; the service provider URI is not checked
		// against it here.
		Optional<OAuthFriend> friend = oauthFriendRepository.findByRootServicesUri(input.rootServicesURI());
		IPayload result;
		if (friend.isEmpty()) {
			// The key "friend.not.found" is resolved with the root services URI as its only
			// argument. No entity, event or dispatch follows, and the method returns this payload
			// normally instead of throwing.
			result = new ErrorPayload(input.id(),
					oslcMessageSourceAccessor.getMessage("friend.not.found", new Object[] { input.rootServicesURI() }));
		} else {
			OslcAssociationOptions defaultOptions = oslcAssociationOptionsService
					.createDefaultOptions(input.serviceProviderURI());

			// The time comes from the microsecond clock and the user from the current
			// authentication's name, which @PreAuthorize("isAuthenticated()") guarantees is
			// present.
			defaultOptions.setCreatedOn(clock.instant());
			defaultOptions.setCreatedBy(SecurityContextHolder.getContext().getAuthentication().getName());

			// actual creation
			IOslcAssociation entity = perseusFactory.newOslcAssociation();
			// The id is generated here, not by the repository, so it is known before the save and
			// is reused by the event, the descriptor and the payload.
			entity.setId(UUID.randomUUID());
			entity.setRootServicesUri(input.rootServicesURI());
			entity.setProjectId(input.projectId());
			entity.setServiceProviderURI(input.serviceProviderURI());
			entity.setServiceProviderTitle(input.serviceProviderTitle());
			// The options are turned into a Jackson tree after the creation stamps are set, so the
			// stored JSON includes them; the descriptor below keeps the options object itself.
			entity.setOptions(this.objectMapper.valueToTree(defaultOptions));
			// Published before save, so listeners that run during publishing see a fully filled
			// entity that is not yet stored.
			eventPublisher
					.publishEvent(new OslcAssociationCreatedEvent(UUID.randomUUID(), input, entity, OslcAssociationCreationService.this));
			oslcAssociationRepository.save(entity);

			var associationDTO = new OslcAssociationDescriptorDTO();
			associationDTO.setUid(entity.getId());
			associationDTO.setServiceProviderURI(input.serviceProviderURI());
			associationDTO.setRootServicesURI(input.rootServicesURI());
			associationDTO.setServiceProviderTitle(input.serviceProviderTitle());
			associationDTO.setProjectId(input.projectId());
			associationDTO.setOptions(defaultOptions);
			// A newly created association has no messages yet, so the descriptor starts with an
			// empty list.
			associationDTO.setMessages(List.of());

			// get() throws NoSuchElementException when the project has no editing context; inside
			// the transaction this rolls back the save.
			var editingContextId = projectEditingContextService.getEditingContextId(input.projectId()).get();
			applicationContext.getBean(IEditingContextDispatcher.class).dispatchMutation(editingContextId, input);
			
			// The payload pairs the input id with the new entity's UUID as text and the descriptor
			// built above.
			result = new CreateOslcAssociationSuccessPayload(input.id(), String.valueOf(entity.getId()),
					associationDTO);
		}
		return result;
	}

}
