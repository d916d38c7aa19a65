/*
 * Manages OSLC links between model objects and external artifacts: it applies link additions and
 * deletions, force-deletes links by id, retries links, and answers read queries that group links
 * by friend server or by link type. The write paths share one pattern: find the project, check
 * WRITE access, build a list of ModelObjectLinkChanges, run an operation from the injected
 * factory, and turn its pair of record lists into a payload. In that pair the first list is
 * counted as added and the second as deleted. retryLinks instead goes through an artifact service
 * and, when anything changed, dispatches a mutation through a dispatcher bean taken from the
 * application context.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.URIRef;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;
import fr.brarivan.perseus.server.dto.model.UpdateKind;
import fr.brarivan.perseus.server.dto.oslc.ModelLinkChangesetDTO;
import fr.brarivan.perseus.server.dto.oslc.ModelLinkDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;
import fr.brarivan.perseus.server.oslc.api.ILinkDeletion;
import fr.brarivan.perseus.server.oslc.api.IModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.IOslcArtifactService;
import fr.brarivan.perseus.server.oslc.api.IOslcArtifactServiceProvider;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkService;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationHelper;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationService;
import fr.brarivan.perseus.server.oslc.api.IOslcRootServices;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.api.LinkAddition;
import fr.brarivan.perseus.server.oslc.api.LinkDeletionByUid;
import fr.brarivan.perseus.server.oslc.api.LinkDeletionByUrl;
import fr.brarivan.perseus.server.oslc.api.ModelObjectLinkChanges;
import fr.brarivan.perseus.server.oslc.api.graphql.ForceDeleteModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.graphql.InvalidOslcLinkDescriptor;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinkDescriptor;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinkDescriptorsByFriend;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinkToRetryInput;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinkType;
import fr.brarivan.perseus.server.oslc.api.graphql.RetryOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.graphql.RetryOslcLinksSuccessPayload;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateModelObjectOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateModelObjectOslcLinksSuccessPayload;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateModelOslcLinksSuccessPayload;
import fr.brarivan.perseus.server.oslc.dto.OslcLinkData;
import fr.brarivan.perseus.server.oslc.globalconf.api.IGlobalConfService;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IMOExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IModelRepository;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.model.IModelLinkChangeManager;
import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.util.Pair;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Spring service that implements both the link service and the model link change manager, and is
 * ApplicationContextAware so the editing context dispatcher bean can be fetched from the context
 * when a retry needs it.
 */
@Service
public class OslcLinkService implements IOslcLinkService, IModelLinkChangeManager, ApplicationContextAware {

	private static final Logger LOG = LoggerFactory.getLogger(OslcLinkService.class);

	private final IMOExtResourceRepository moExtResourceRepository;
	private final IExtResourceRepository extResourceRepository;
	private final IModelRepository modelRepository;
	private final IOslcLinkingConfigurationService oslcLinkingConfigurationService;
	private final IOAuthFriendRepository oauthFriendRepository;
	private final IOAuthFriendService oauthFriendService;
	private final IMetaclassRegistry metaclassRegistry;
	private final IIconService iconService;
	/**
	 * Only used to probe whether a friend's root services can be loaded; the returned services are
	 * discarded.
	 */
	private final IOslcRootServices.IProvider urlToOslcRootServices;
	private final IOslcArtifactServiceProvider artifactServiceProvider;
	private final IProjectAccessLevelService projectAccessLevelService;
	private final IProjectEditingContextService projectEditingContextService;
	/**
	 * Every write path ends by building and running an AddDeleteModelLinksOperation from this
	 * factory.
	 */
	private final IAddDeleteModelLinksOperationFactory addDeleteLinksOperationFactory;

	private final IGlobalConfService globalConfService;

	/**
	 * Set by Spring through setApplicationContext after construction and read only in retryLinks;
	 * it stays null until that callback has run.
	 */
	private ApplicationContext applicationContext;

	/**
	 * Every dependency is required non-null, so a missing bean fails here at construction rather
	 * than on first use.
	 */
	public OslcLinkService(//
			IMOExtResourceRepository moExtResourceRepository, //
			IExtResourceRepository extResourceRepository, //
			IModelRepository modelRepository, //
			IOslcLinkingConfigurationService oslcLinkingConfigurationService, //
			IOAuthFriendRepository oauthFriendRepository, //
			IOAuthFriendService oauthFriendService, //
			IMetaclassRegistry metaclassRegistry, //
			IIconService iconService, //
			IOslcRootServices.IProvider urlToOslcRootServices, //
			IOslcArtifactServiceProvider artifactServiceProvider, //
			IProjectAccessLevelService projectAccessLevelService, //
			IProjectEditingContextService projectEditingContextService, //
			IAddDeleteModelLinksOperationFactory addDeleteLinksOperationFactory, //
			IGlobalConfService globalConfService) {
		this.moExtResourceRepository = Objects.requireNonNull(moExtResourceRepository);
		this.extResourceRepository = Objects.requireNonNull(extResourceRepository);
		this.modelRepository = Objects.requireNonNull(modelRepository);
		this.oslcLinkingConfigurationService = Objects.requireNonNull(oslcLinkingConfigurationService);
		this.oauthFriendRepository = Objects.requireNonNull(oauthFriendRepository);
		this.oauthFriendService = Objects.requireNonNull(oauthFriendService);
		this.metaclassRegistry = Objects.requireNonNull(metaclassRegistry);
		this.iconService = Objects.requireNonNull(iconService);
		this.urlToOslcRootServices = Objects.requireNonNull(urlToOslcRootServices);
		this.artifactServiceProvider = Objects.requireNonNull(artifactServiceProvider);
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
		this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
		this.addDeleteLinksOperationFactory = Objects.requireNonNull(addDeleteLinksOperationFactory);
		this.globalConfService = Objects.requireNonNull(globalConfService);
	}

	/**
	 * Edits the links of a single model object. If the editing context maps to no project, an
	 * error payload is returned. The access check sits inside the map, so it only runs once a
	 * project is known.
	 */
	@Override
	@Transactional
	@PreAuthorize("isAuthenticated()")
	public IPayload updateModelObjectLinks(UpdateModelObjectOslcLinksInput input) {
		return this.projectEditingContextService//
				.getProjectId(input.editingContextId())//
				.map(projectId -> {
					this.projectAccessLevelService.checkAccessLevel(projectId, "WRITE");

					// The input serves both as the operation's request context and, through its
					// changes, as the only element of the change list.
					AddDeleteModelLinksOperation op = this.addDeleteLinksOperationFactory.create(input, List.of(input.changes()));
					IResult<Pair<List<IMOExtResource>, List<IMOExtResource>>> updateResult = op.run();
					if (updateResult instanceof Failure<?> fail) {
						return new ErrorPayload(input.id(), fail.message());
					} else {
						// Any result that is not a Failure is treated as a Success; the expected
						// counts come from the request so the message can report links that
						// already existed or were already gone.
						Pair<List<IMOExtResource>, List<IMOExtResource>> pair = ((Success<Pair<List<IMOExtResource>, List<IMOExtResource>>>) updateResult).data();
						return new UpdateModelObjectOslcLinksSuccessPayload(input.id(), //
								getSuccessMessage(pair, input.changes().adds().size(), input.changes().deletes().size()), //
								pair.getFirst().stream().map(IMOExtResource::getId).toList(), //
								pair.getSecond().stream().map(IMOExtResource::getId).toList());
					}
				})//
				.orElseGet(() -> new ErrorPayload(input.id(), String.format("No project found for editing context '%s'", input.editingContextId())));
	}

	/**
	 * Deletes stored links by their record ids, grouped per model object.
	 */
	@Override
	@Transactional
	@PreAuthorize("isAuthenticated()")
	public IPayload forceDeleteModelLinks(ForceDeleteModelOslcLinksInput input) {
		return this.projectEditingContextService//
				.getProjectId(input.editingContextId())//
				.map(projectId -> {
					this.projectAccessLevelService.checkAccessLevel(projectId, "WRITE");

					// Builds one list of records per source object. It is a HashMap, so the order
					// of the resulting changes is unspecified. Ids for which the repository
					// returns no record produce no change at all.
					Map<String, List<IMOExtResource>> moersByObjectId = new HashMap<>();
					for (var moer : this.moExtResourceRepository.findAllById(input.linkIds())) {
						moersByObjectId.computeIfAbsent(moer.getObjectUid(), objectUid -> new ArrayList<>()).add(moer);
					}
					List<ModelObjectLinkChanges> changes = moersByObjectId.entrySet().stream()//
							.map(entry -> {
								// Arguments are the model id, the object uid, an empty object
								// title, ignoreBacklinks set to false, no additions, and one
								// uid-based deletion per found record.
								ModelObjectLinkChanges moChanges = new ModelObjectLinkChanges(//
										input.modelId(), //
										entry.getKey(), //
										"", //
										false, //
										List.of(), //
										entry.getValue().stream().map(moer -> (ILinkDeletion) new LinkDeletionByUid(moer.getId())).toList());
								return moChanges;
							})//
							.toList();

					AddDeleteModelLinksOperation op = this.addDeleteLinksOperationFactory.create(input, changes);
					IResult<Pair<List<IMOExtResource>, List<IMOExtResource>>> updateResult = op.run();
					if (updateResult instanceof Failure<?> fail) {
						return new ErrorPayload(input.id(), fail.message());
					} else {
						Pair<List<IMOExtResource>, List<IMOExtResource>> pair = ((Success<Pair<List<IMOExtResource>, List<IMOExtResource>>>) updateResult).data();
						int deletedCount = pair.getSecond().size();
						// The requested count is the number of records found, not the number of
						// ids sent. Example: 3 records found and 2 deleted gives "2 deleted (1
						// already deleted or missing)". If nothing was found, the message is
						// empty.
						int requestedDelCount = changes.stream().collect(Collectors.summingInt(c -> c.deletes().size()));
						StringBuilder msg = new StringBuilder();
						if (requestedDelCount > 0) {
							msg.append(String.format("%d deleted", deletedCount));
							if (requestedDelCount > deletedCount) {
								msg.append(String.format(" (%d already deleted or missing)", requestedDelCount - deletedCount));
							}
						}
						return new UpdateModelObjectOslcLinksSuccessPayload(input.id(),//
								msg.toString(),//
								pair.getFirst().stream().map(IMOExtResource::getId).toList(),//
								pair.getSecond().stream().map(IMOExtResource::getId).toList());
					}
				})//
				.orElseGet(() -> new ErrorPayload(input.id(), String.format("No project found for editing context '%s'", input.editingContextId())));
	}

	/**
	 * Turns the OSLC link changesets carried by a model save into link changes. Unlike the GraphQL
	 * entry points, a missing editing context makes Optional.get throw, and a missing model or a
	 * model from another project throws IllegalArgumentException instead of returning an error
	 * payload.
	 */
	@Transactional
	public IPayload applyLinkChanges(ModelSaveInput input) {
		ModelUpdateDTO modelUpdate = input.modelUpdate();
		String projectId = modelUpdate.getProjectId();
		String editingContextId = this.projectEditingContextService.getEditingContextId(projectId).get();
		long modelId = modelUpdate.getModelDTO().getId();
		this.projectAccessLevelService.checkAccessLevel(projectId, "WRITE");

		// Check the model for which the OSLC Links are applied exists
		IModel model = this.modelRepository.findById(Long.valueOf(modelId)).orElseThrow(() -> new IllegalArgumentException(String.format("Model with id '%d' does not exist.", modelId)));
		if (!model.getProjectId().equals(projectId)) {
			throw new IllegalArgumentException(String.format("Model with id '%d' does not belong to project with id '%s'.", modelId, projectId));
		}

		// Uses the project's own OSLC linking configuration when it has one, otherwise the default
		// configuration.
		IOslcLinkingConfigurationHelper oslcLinkingConfiguration = this.oslcLinkingConfigurationService.findOslcConfiguration(projectId)
				.orElseGet(this.oslcLinkingConfigurationService::getDefaultOslcConfiguration);

		// Insertion-ordered, so the changes are built in the order their objects first appear
		// across the changesets.
		Map<String, ModelObjectLinkChanges.Builder> builderByObjectId = new LinkedHashMap<>();
		// Caches link type resolution so each prefixed name is looked up and logged once per save.
		Map<PName, OslcLinkType> linkTypesByPName = new LinkedHashMap<>();
		Map<URI, OslcLinkType> linkTypesByURI = new LinkedHashMap<>();
		// The expected counts include every DTO across all changesets; they feed the "already
		// existed" and "already deleted or missing" parts of the message.
		int expectedAdds = 0;
		int expectedDeletes = 0;

		// Each changeset carries its own prefix-to-namespace map, so prefixes are resolved against
		// the changeset they appear in.
		for (ModelLinkChangesetDTO changeSet : modelUpdate.getChangesetsByRepositoryId().values()) {
			// A changeset without an ADD entry counts as having no additions.
			List<ModelLinkDTO> adds = Optional.ofNullable(changeSet.getChanges().get(UpdateKind.ADD)).orElse(List.of());
			expectedAdds += adds.size();
			for (ModelLinkDTO linkDTO : adds) {
				PName linkTypePName = linkDTO.getLinkType();
				// An unknown prefix throws out of this transactional method, so one bad link fails
				// the whole save.
				String typeNsURI = Optional.ofNullable(changeSet.getNsUriPrefixes().get(linkTypePName.getPrefix()))//
						.orElseThrow(() -> new IllegalArgumentException(String.format("Prefix '%s' is not associated to any namespace URI.", linkTypePName.getPrefix())));
				URIRef linkTypeURI = new URIRef(typeNsURI, linkTypePName.getName());
				// The cache key is the prefixed name alone, so the first changeset that uses a
				// given prefixed name decides its resolved type for the rest of the save.
				OslcLinkType linkType = linkTypesByPName.computeIfAbsent(linkTypePName, pname -> {
					OslcLinkType result = getOslcLinkType(linkTypeURI, oslcLinkingConfiguration);
					linkTypesByURI.putIfAbsent(linkTypeURI.getUri(), result);
					return result;
				});
				// One builder per object id, shared by additions and deletions from all
				// changesets; its title comes from the namespace URI seen when the builder is
				// first created.
				ModelObjectLinkChanges.Builder builder = builderByObjectId.computeIfAbsent(linkDTO.getObjectId(), //
						objId -> ModelObjectLinkChanges.forModelObject(modelId, objId)//
								.withIgnoreBacklinks(false)
								.withObjectTitle(typeNsURI));
				// Additions carry the resolved type URI, the artifact URL and the artifact title.
				LinkAddition linkAddition = new LinkAddition(linkType.getUri(), linkDTO.getArtifactURL(), linkDTO.getTitle());
				builder.addAddition(linkAddition);
			}

			// A changeset without a DELETE entry counts as having no deletions.
			List<ModelLinkDTO> deletes = Optional.ofNullable(changeSet.getChanges().get(UpdateKind.DELETE)).orElse(List.of());
			expectedDeletes += deletes.size();
			for (ModelLinkDTO linkDTO : deletes) {
				PName linkTypePName = linkDTO.getLinkType();
				String typeNsURI = Optional.ofNullable(changeSet.getNsUriPrefixes().get(linkTypePName.getPrefix()))//
						.orElseThrow(() -> new IllegalArgumentException(String.format("Prefix '%s' is not associated to any namespace URI.", linkTypePName.getPrefix())));
				URIRef linkTypeURI = new URIRef(typeNsURI, linkTypePName.getName());
				OslcLinkType linkType = linkTypesByPName.computeIfAbsent(linkTypePName, pname -> {
					OslcLinkType result = getOslcLinkType(linkTypeURI, oslcLinkingConfiguration);
					linkTypesByURI.putIfAbsent(linkTypeURI.getUri(), result);
					return result;
				});
				ModelObjectLinkChanges.Builder builder = builderByObjectId.computeIfAbsent(linkDTO.getObjectId(), //
						objId -> ModelObjectLinkChanges.forModelObject(modelId, objId)//
								.withIgnoreBacklinks(false)
								.withObjectTitle(typeNsURI));
				// Deletions here identify the link by type URI and artifact URL, not by record uid
				// as forceDeleteModelLinks does.
				LinkDeletionByUrl linkDeletion = new LinkDeletionByUrl(linkType.getUri(), linkDTO.getArtifactURL());
				builder.addDeletion(linkDeletion);
			}
		}

		List<ModelObjectLinkChanges> changes = builderByObjectId.values().stream()//
				.map(ModelObjectLinkChanges.Builder::build)//
				.toList();

		// The adapter supplies the editing context id resolved above, and backlinks are never
		// ignored for saves.
		AddDeleteModelLinksOperation op = this.addDeleteLinksOperationFactory.create(new ModelSaveInputAdapter(input, editingContextId), changes);
		IResult<Pair<List<IMOExtResource>, List<IMOExtResource>>> updateResult = op.run();
		if (updateResult instanceof Success<Pair<List<IMOExtResource>, List<IMOExtResource>>> success) {
			Pair<List<IMOExtResource>, List<IMOExtResource>> pair = success.data();
			return new UpdateModelOslcLinksSuccessPayload(input.id(), //
					getSuccessMessage(pair, expectedAdds, expectedDeletes), //
					pair.getFirst().stream().map(IMOExtResource::getId).toList(), //
					pair.getSecond().stream().map(IMOExtResource::getId).toList());
		} else { // updateResult instance Failure<Pair<List<IMOExtResource>, List<IMOExtResource>>>
			return new ErrorPayload(input.id(), ((Failure<Pair<List<IMOExtResource>, List<IMOExtResource>>>) updateResult).message());
		}
	}

	/**
	 * Resolves a link type from the configuration. A configured type without a reverse URI is
	 * returned as is, with a debug log. An unconfigured type is replaced by a new type whose label
	 * is the URI's local name and whose reverse URI is null, with a warning; per the log text, no
	 * inverse link is created in either case.
	 */
	private OslcLinkType getOslcLinkType(URIRef linkTypeURI, IOslcLinkingConfigurationHelper oslcLinkingConfiguration) {
		return oslcLinkingConfiguration.findLinkType(linkTypeURI.getUri())//
				.map(type -> {
					if (type.getReverseURI() == null && LOG.isDebugEnabled()) {
						LOG.debug(String.format("OSLC: The Link Type '%s' has no reverseURI in the OSLC Linking Configuration '%s'. " + "No inverse link will be created for this type of links.", linkTypeURI, oslcLinkingConfiguration));
					}
					return type;
				})
				.orElseGet(() -> {
					LOG.warn(String.format("OSLC: The Link Type '%s' is not present in the OSLC Linking Configuration '%s'. " + "No inverse link will be created for this type of links.", linkTypeURI, oslcLinkingConfiguration));
					return new OslcLinkType(linkTypeURI.getUri(), linkTypeURI.getLocalName(), null);
				});
	}

	/**
	 * Public entry that takes the project from the stored model; an unknown model id throws
	 * IllegalArgumentException before any access check.
	 */
	@Override
	@PreAuthorize("isAuthenticated()")
	public Collection<OslcLinkDescriptorsByFriend> getOslcLinkDescriptorsByFriend(long modelId, List<String> friendURLs) {
		// Check the model for which the OSLC Links are applied exists
		IModel model = this.modelRepository.findById(Long.valueOf(modelId))
				.orElseThrow(() -> new IllegalArgumentException(String.format("Model with id '%d' does not exist.", modelId)));
		return getOslcLinkDescriptorsByFriend(model.getProjectId(), modelId, friendURLs);
	}

	/**
	 * Builds one OslcLinkDescriptorsByFriend per requested friend URL, each holding the active
	 * links and distinct artifacts served by that friend, plus whether the friend is reachable
	 * now.
	 */
	private Collection<OslcLinkDescriptorsByFriend> getOslcLinkDescriptorsByFriend(String projectId, long modelId, List<String> friendURLs) {
		this.projectAccessLevelService.checkAccessLevel(projectId, "READ");

		// A URL counts as available only if it is a registered friend and its root services load.
		// Any exception, including a malformed URL, leaves the friend unavailable without failing
		// the query.
		List<String> availableFriendURLs = new ArrayList<>(friendURLs.size());
		for (String friendURL : friendURLs) {
			this.oauthFriendRepository.findByRootServicesUri(friendURL).ifPresent(friend -> {
				try {
					this.urlToOslcRootServices.getRootServices(new URL(friendURL));
					availableFriendURLs.add(friendURL);
				} catch (Exception ignored) {
					// Still friend but not available
				}
			});
		}

		// Both maps are keyed by the root services URI of the friend that owns each artifact.
		// Artifacts with no matching friend go under the empty string and only appear in the
		// result if the empty string was requested.
		Map<String, List<OslcLinkDescriptor>> linksMap = new LinkedHashMap<>();
		Map<String, Set<IExtResource>> extResMap = new LinkedHashMap<>();
		for (IMOExtResource moer : this.moExtResourceRepository.findActiveFromModel(modelId)) {
			// A link record whose external resource is gone makes orElseThrow throw
			// NoSuchElementException and fails the query.
			IExtResource extRes = this.extResourceRepository.findById(moer.getExtResourceId()).orElseThrow();
			try {
				String rootServicesURI = this.oauthFriendService.findOAuthFriendForResource(new URL(extRes.getUri()))//
						.map(f -> f.getRootServicesUri())
						.orElse("");
				List<OslcLinkDescriptor> linkList = linksMap.computeIfAbsent(rootServicesURI, s -> new ArrayList<>());
				OslcLinkDescriptor linkDescriptor = convertToDTO(moer);
				linkList.add(linkDescriptor);

				// A set, so an artifact linked several times appears once among the artifact
				// descriptors while each link still gets its own descriptor.
				Set<IExtResource> friendsArtifacts = extResMap.computeIfAbsent(rootServicesURI, s -> new HashSet<>());
				friendsArtifacts.add(extRes);
			} catch (MalformedURLException e) {
				LOG.error(String.format("Invalid artifact URL: %s", extRes.getUri()));
			}
		}

		// Every requested URL gets an entry, even with empty lists. The values come back in
		// HashMap order, not in request order.
		Map<String, OslcLinkDescriptorsByFriend> result = new HashMap<>();
		for (String friendURL : friendURLs) {
			OslcLinkDescriptorsByFriend dbf = result.computeIfAbsent(friendURL, f -> {
				OslcLinkDescriptorsByFriend newDbf = new OslcLinkDescriptorsByFriend();
				newDbf.setArtifactDescriptors(new ArrayList<>());
				newDbf.setLinkDescriptors(new ArrayList<>());
				newDbf.setFriendURL(friendURL);
				return newDbf;
			});
			dbf.getLinkDescriptors().addAll(linksMap.getOrDefault(friendURL, Collections.emptyList()));
			dbf.getArtifactDescriptors().addAll(extResMap.getOrDefault(friendURL, Collections.emptySet()).stream().map(OslcArtifactService::extResToArtifactDescriptor).toList());
			dbf.setAvailable(availableFriendURLs.contains(friendURL));
		}
		return result.values();
	}

	/**
	 * Rebuilds the link type from the stored record rather than from the configuration, so the
	 * descriptor reflects what was saved.
	 */
	private OslcLinkDescriptor convertToDTO(IMOExtResource moer) {
		IExtResource extRes = this.extResourceRepository.findById(moer.getExtResourceId()).orElseThrow();
		var linkTypeURI = moer.getLinkTypeURI();
		var label = moer.getQnameLocalPart();
		var reverseURI = Optional.ofNullable(moer.getReverseLinkType())//
				.map(URI::create) // the Reverse Link Type is optional
				.orElse(null);
		return new OslcLinkDescriptor(//
				moer.getObjectUid(), //
				extRes.getUri(), //
				new OslcLinkType(linkTypeURI, label, reverseURI));
	}

	/**
	 * Maps raw rows, keyed by column name, to invalid link descriptors. String.valueOf turns an
	 * absent column into the text "null", which Boolean.valueOf reads as false. A missing or
	 * malformed uid makes UUID.fromString throw.
	 */
	@Override
	public List<InvalidOslcLinkDescriptor> getInvalidLinks(long modelId) {
		return this.moExtResourceRepository.findInvalidFromModel(modelId).stream()//
				.map(dataSet -> {
					InvalidOslcLinkDescriptor link = new InvalidOslcLinkDescriptor();

					link.setId(UUID.fromString(String.valueOf(dataSet.get("uid"))));
					link.setStatus(String.valueOf(dataSet.get("status")));

					link.setSourceId(String.valueOf(dataSet.get("object_uid")));
					link.setTargetTitle(String.valueOf(dataSet.get("title")));
					link.setTargetURL(String.valueOf(dataSet.get("uri")));

					link.setQnameNsUri(String.valueOf(dataSet.get("qname_ns_uri")));
					link.setQnameLocalPart(String.valueOf(dataSet.get("qname_local_part")));

					boolean isBroken = Boolean.valueOf(String.valueOf(dataSet.get("broken")));
					link.setBroken(isBroken);

					boolean isMissing = Boolean.valueOf(String.valueOf(dataSet.get("missing")));
					link.setMissing(isMissing);

					// Source details are only filled for rows not flagged broken. The
					// metaclass_uid cast needs a Long value, and an unregistered metaclass falls
					// back to MetaclassDTO.unknown.
					if (!isBroken) {
						long metaclassId = (long) dataSet.get("metaclass_uid");
						MetaclassDTO metaclass = this.metaclassRegistry.getMetaclassByUid(metaclassId).orElseGet(MetaclassDTO::unknown);
						String iconHash = String.valueOf(dataSet.get("icon_hash"));
						link.setSourceIconURL("/api/images" + this.iconService.getIconPath(iconHash, metaclass.getName()));
						link.setSourceLabel(String.valueOf(dataSet.get("name")));
						link.setSourceTypeName(metaclass.getName());
					}

					return link;
				})//
				.toList();
	}

	/**
	 * Retries each listed link against its remote server and reports what changed. The project and
	 * model checks return error payloads instead of throwing. The configuration assigned to the
	 * model picks the artifact service used for every link.
	 */
	@Override
	@PreAuthorize("isAuthenticated()")
	public IPayload retryLinks(RetryOslcLinksInput input) {
		return projectEditingContextService//
				.getProjectId(input.editingContextId())//
				.map(projectId -> {
					this.projectAccessLevelService.checkAccessLevel(projectId, "WRITE");

					long modelId = input.modelId();
					Optional<IModel> optModel = this.modelRepository.findById(Long.valueOf(modelId));
					if (optModel.isEmpty()) {
						return new ErrorPayload(input.id(), missingModelMessage(projectId, modelId));
					}
					IModel model = optModel.get();
					if (!projectId.equals(model.getProjectId())) {
						LOG.warn(missingModelMessage(projectId, modelId));
						return new ErrorPayload(input.id(), missingModelMessage(projectId, modelId));
					}

					// Collects error text from every link; being a set, the same message from
					// several links is reported once.
					var errors = new HashSet<String>();

					var optConfig = globalConfService.getModelAssignedGlobalConf(modelId);
					var artifactService = artifactServiceProvider.get(projectId, optConfig);

					// Each link maps to an {added, deleted, updated} triple of 0s and 1s, and the
					// triples are summed into the seed array, which is changed in place.
					Mono<IPayload> mono = Flux.fromIterable(input.links())//
							.map(link -> retrySingleLink(link, input, errors, optConfig, artifactService))
							.reduce(new int[] { 0, 0, 0 }, (res1, res2) -> {
								res1[0] += res2[0];
								res1[1] += res2[1];
								res1[2] += res2[2];
								return res1;
							})//
							.doOnSuccess(res -> {
								// The mutation is dispatched to the editing context only when at
								// least one link was created, deleted or refreshed remotely.
								if (res[0] > 0 || res[1] > 0 || res[2] > 0) {
									var dispatcher = applicationContext.getBean(IEditingContextDispatcher.class);
									dispatcher.dispatchMutation(input.editingContextId(), input);
								}
							})
							.map(res -> {
								String report = genReport(res[0], res[1], res[2], "remotely created", "remotely deleted", "refreshed");

								// When any error was collected the whole result becomes an
								// ErrorPayload, though the message still starts with the counts
								// report.
								if (errors.isEmpty()) {
									return new RetryOslcLinksSuccessPayload(input.id(),//
											genReport(res[0], res[1], res[2], "remotely created", "remotely deleted", "refreshed"));
								} else {// Some errors occurred
									String message = report + " Some errors occured during the process: " + String.join(", ", errors);
									return new ErrorPayload(input.id(), message);
								}
							});

					// Blocks until every link is processed, so the method returns synchronously.
					// An exception thrown by retrySingleLink, such as an unknown link id, escapes
					// from here.
					return mono.block();
				})//
				.orElseGet(() -> new ErrorPayload(input.id(), String.format("No project found for editing context '%s'", input.editingContextId())));
	}

	/**
	 * Retries one link and returns its {added, deleted, updated} flags, in the order genReport
	 * expects. Failures are recorded in the shared errors set instead of being thrown, except for
	 * an unknown link or external resource id.
	 */
	private int[] retrySingleLink(OslcLinkToRetryInput link, IModelOslcLinksInput input, Set<String> errors, Optional<IExtConfiguration> optConfig, IOslcArtifactService artifactService) {
		UUID moerId = link.id();
		int added = 0;
		int deleted = 0;
		int updated = 0;

		IMOExtResource moer = this.moExtResourceRepository.findById(moerId).orElseThrow(() -> new IllegalArgumentException(String.format("Link with ID '%s' not found", link.id())));
		IExtResource extRes = this.extResourceRepository.findById(moer.getExtResourceId()).orElseThrow();
		// Compares the model's assigned configuration id with the artifact's. Two empty Optionals
		// match, so a model without an assigned configuration matches an artifact whose
		// configuration id is null.
		if (!optConfig.map(IExtConfiguration::getId).equals(Optional.ofNullable(extRes.getConfigurationId()))) {
			errors.add("Mistmatched Configuration URI");
		} else if (extRes.isMissing()) {
			// This case is a bit special: we try to refresh the artifact instead of verifying the link
			try {
				// For a missing artifact only the artifact itself is refreshed. An RDF model
				// result counts as one refreshed link and an error result adds its message.
				IRdfRestClient.IRdfResult result = artifactService.updateSingleExtResource(extRes);
				if (result instanceof IRdfRestClient.RdfErrorResult error) {
					errors.add(error.message());
				} else if (result instanceof IRdfRestClient.RdfModelResult) {
					updated = 1;
				}
			} catch (Exception e) {
				LOG.error(String.format("Refresh artifact '%s' failed", extRes.getTitle()), e);
				errors.add(String.format("Refresh artifact '%s' failed", extRes.getTitle()));
			}
		} else {
			// Reruns the backlink update for this one record. A resulting status of S counts as
			// remotely created and E as remotely deleted; other statuses count nothing.
			Map<UUID, IResult<IMOExtResource>> updatedMoerList = artifactService.updateBacklinks(input, List.of(moer));
			for (var result : updatedMoerList.values()) {
				if (result instanceof Success<IMOExtResource> success) {
					switch (success.data().getStatus()) {
					case "S":
						added = 1;
						break;
					case "E":
						deleted = 1;
						break;
					default:
						// nothing
					}
				} else if (result instanceof Failure<IMOExtResource> failure) {
					errors.add(failure.message());
				}
			}
		}

		return new int[] { added, deleted, updated };
	}

	/**
	 * The same text is used when the model does not exist and when it belongs to another project.
	 */
	private String missingModelMessage(String projectId, long modelId) {
		return String.format("Model with ID %d doesn't exist in project '%s'", modelId, projectId);
	}

	/**
	 * Spring callback that fills applicationContext; retryLinks needs it to have run first.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * Groups the active links of one model object by link type. Records whose link types compare
	 * equal share one list. A type missing from the configuration is rebuilt from the record,
	 * including its stored reverse link type.
	 */
	@Override
	@PreAuthorize("isAuthenticated()")
	public Map<OslcLinkType, List<OslcLinkData>> getOslcLinksByTypeForModelObject(String projectId, long modelId, String objectId) {
		this.projectAccessLevelService.checkAccessLevel(projectId, "READ");

		Map<OslcLinkType, List<OslcLinkData>> result = new HashMap<>();
		List<IMOExtResource> moerList = this.moExtResourceRepository.findActiveFromModelObject(projectId, modelId, objectId);
		for (IMOExtResource moer : moerList) {
			if (moer.isActive()) {
				IExtResource extRes = this.extResourceRepository.findById(moer.getExtResourceId()).orElseThrow();
				// The configuration is fetched again for every record, with the default used when
				// the project has none.
				OslcLinkType linkType = this.oslcLinkingConfigurationService.findOslcConfiguration(projectId) //
						.orElseGet(this.oslcLinkingConfigurationService::getDefaultOslcConfiguration)//
						.findLinkType(moer.getLinkTypeURI())//
						.orElseGet(() -> {
							LOG.warn(String.format("Cannot find the link type %s in the current OSLC configuration", moer.getLinkTypeURI()));
							return new OslcLinkType(//
									moer.getLinkTypeURI(), //
									moer.getQnameLocalPart(), //
									moer.getReverseLinkType() != null ? URI.create(moer.getReverseLinkType()) : null);
						});
				OslcLinkData linkData = new OslcLinkData(moer.getId(), extRes.getUri(), Optional.ofNullable(extRes.getConfigurationId()), extRes.getTitle());
				result.computeIfAbsent(linkType, t -> new ArrayList<>()).add(linkData);
			}
		}
		return result;
	}

	/**
	 * Builds the message from expected versus actual counts; a part appears only when its expected
	 * count is positive. Example: 3 expected adds with 2 added and 1 expected delete with 1
	 * deleted gives "2 added (1 already existed), 1 deleted". With nothing expected it returns an
	 * empty string.
	 */
	private String getSuccessMessage(Pair<List<IMOExtResource>, List<IMOExtResource>> pair, int expectedAdds, int expectedDeletes) {
		int addedCount = pair.getFirst().size();
		int deletedCount = pair.getSecond().size();
		StringBuilder msg = new StringBuilder();
		if (expectedAdds > 0) {
			msg.append(String.format("%d added", addedCount));
			if (expectedAdds > addedCount) {
				msg.append(String.format(" (%d already existed)", expectedAdds - addedCount));
			}
			if (expectedDeletes > 0) {
				msg.append(", ");
			}
		}
		if (expectedDeletes > 0) {
			msg.append(String.format("%d deleted", deletedCount));
			if (expectedDeletes > deletedCount) {
				msg.append(String.format(" (%d already deleted or missing)", expectedDeletes - deletedCount));
			}
		}
		return msg.toString();
	}

	/**
	 * Joins one clause per non-zero count, in argument order. Counts of 0 or 1 use the singular,
	 * so 1 gives "1 link remotely created" and 2 gives "2 links remotely created". All zero gives
	 * a fixed sentence.
	 */
	private String genReport(int count1, int count2, int count3, //
			String kind1, String kind2, String kind3) {
		Function<Integer, String> genCount = count -> count + (count <= 1 ? " link " : " links ");
		if (count1 == 0 && count2 == 0 && count3 == 0) {
			return "No remote actions were done.";
		}
		List<String> messages = new ArrayList<>();
		if (count1 > 0) {
			messages.add(genCount.apply(count1) + kind1);
		}
		if (count2 > 0) {
			messages.add(genCount.apply(count2) + kind2);
		}
		if (count3 > 0) {
			messages.add(genCount.apply(count3) + kind3);
		}
		return String.join(", ", messages);
	}

	/**
	 * Adapts a model save request to IModelOslcLinksInput for the link operation. The id and model
	 * id are read from the save request, the editing context id is supplied by applyLinkChanges,
	 * and backlinks are never ignored. Its private constructor limits creation to the enclosing
	 * service.
	 */
	public static final class ModelSaveInputAdapter implements IModelOslcLinksInput {

		private final ModelSaveInput input;
		private final String editingContextId;

		private ModelSaveInputAdapter(//
				ModelSaveInput input, //
				String editingContextId) {
			this.input = Objects.requireNonNull(input);
			this.editingContextId = Objects.requireNonNull(editingContextId);
		}

		@Override
		public UUID id() {
			return this.input.id();
		}

		@Override
		public String editingContextId() {
			return this.editingContextId;
		}

		@Override
		public long modelId() {
			return this.input.modelUpdate().getModelDTO().getId();
		}

		@Override
		public boolean isIgnoreBacklinks() {
			return false;
		}
	}

}
