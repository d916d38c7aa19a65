/*
 * Builds OSLC artifact services for a given project by bundling its injected repositories, mapper,
 * OAuth friend service, event publisher, clock and factories into a new OslcArtifactService on
 * each call to get. Spring fills every field by field injection after construction, so an instance
 * created with new has null fields, and get only works on the managed bean. The provider keeps no
 * state of its own beyond these shared beans, which each service it creates receives.
 */
package fr.brarivan.perseus.server.oslc.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.oauth.api.IAuthenticationRequiredHandler;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;
import fr.brarivan.perseus.server.oslc.api.IOslcArtifactService;
import fr.brarivan.perseus.server.oslc.api.IOslcArtifactServiceProvider;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClientFactory;
import fr.brarivan.perseus.server.oslc.configuration.OslcProperties;
import fr.brarivan.perseus.server.repositories.IExtConfigurationRepository;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IMOExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;

import java.time.Clock;
import java.util.Optional;

import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * 
 * Buisness service provider for getting OSLC Artifact Services
 *
 */
@Service
public class OslcArtifactServiceProvider implements IOslcArtifactServiceProvider {

	/**
	 * The repositories below are handed on unchanged to each created service, which therefore
	 * shares them with every other service built here.
	 */
	@Autowired
	private IExtResourceRepository extResourceRepository;

	@Autowired
	private IMOExtResourceRepository moExtResourceRepository;

	@Autowired
	private IExtConfigurationRepository extConfigurationRepository;

	@Autowired
	private IModelObjectRepository modelObjectRepository;

	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private IOAuthFriendService oauthFriendService;

	@Autowired
	private IAuthenticationRequiredHandler authRequiredHandler;

	/**
	 * The qualifier pins injection to the bean named "oslcUriProvider", so a different
	 * IUriProvider bean cannot be picked up by type.
	 */
	@Autowired
	@Qualifier("oslcUriProvider")
	private IUriProvider uriProvider;

	@Autowired
	private OslcProperties oslcProperties;

	@Autowired
	private ApplicationEventPublisher eventPublisher;

	@Autowired
	private IProjectAccessLevelService projectAccessLevelService;

	/**
	 * Uses the clock bean qualified "microSecondClock" rather than the default one.
	 */
	@Autowired
	@Qualifier("microSecondClock")
	private Clock clock;

	@Autowired
	private IRdfRestClientFactory rdfRestClientFactory;
	
	@Autowired
	private IPerseusFactory perseusFactory;
	
	@Autowired
	private IProjectEditingContextService projectEditingContextService;

	/**
	 * Nothing is cached. Every call builds a fresh service, even for the same project and
	 * configuration.
	 */
	@Override
	public IOslcArtifactService get(String projectId, Optional<IExtConfiguration> optConfig) {
		// Arguments are positional, so their order must follow the OslcArtifactService
		// constructor: the project id and optional configuration first, then each injected bean in
		// turn.
		return new OslcArtifactService(projectId, optConfig, extResourceRepository, moExtResourceRepository,
				extConfigurationRepository, modelObjectRepository, objectMapper, oauthFriendService,
				authRequiredHandler, uriProvider, oslcProperties, eventPublisher, projectAccessLevelService,
				clock, rdfRestClientFactory, perseusFactory, projectEditingContextService);
	}

}
