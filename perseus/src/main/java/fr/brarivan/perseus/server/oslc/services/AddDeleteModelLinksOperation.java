/*
 * Applies a batch of per-object link additions and deletions to one model's stored links to
 * external resources, then publishes an event describing them. The constructor indexes the
 * requested changes by object id. run() turns each object's raw adds and deletes into a descriptor
 * grouped by link type URI (toDescriptor). updateLocalLinks then creates or updates link records
 * through manageAdditions, marks existing ones through manageDeletions and saves everything in one
 * pass. Descriptor building and both add/delete steps write to the shared actualDataModelChanges
 * set, which the published event later reads to tell which links changed model data.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.dto.URIRef;
import fr.brarivan.perseus.server.oslc.api.IModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationHelper;
import fr.brarivan.perseus.server.oslc.api.LinkAddition;
import fr.brarivan.perseus.server.oslc.api.LinkDeletionByUid;
import fr.brarivan.perseus.server.oslc.api.LinkDeletionByUrl;
import fr.brarivan.perseus.server.oslc.api.ModelObjectLinkChanges;
import fr.brarivan.perseus.server.oslc.api.ModelOslcLinksUpdatedEvent;
import fr.brarivan.perseus.server.oslc.api.graphql.ForceDeleteModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinkTarget;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinkType;
import fr.brarivan.perseus.server.oslc.dto.LinkChangesOfSingleType;
import fr.brarivan.perseus.server.oslc.dto.ModelObjectLinkChangesDescriptor;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IMOExtResourceRepository;

import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.util.Pair;

/**
 * Each instance is bound to one model and one batch; actualDataModelChanges only grows, so ids
 * recorded by one run() stay visible to any later run on the same instance.
 */
public final class AddDeleteModelLinksOperation {

	/**
	 * Keyed by object id and built with Collectors.toMap, so two change entries for the same
	 * object id make the constructor throw IllegalStateException.
	 */
	private final Map<String, ModelObjectLinkChanges> changesByObjectId;

	private final IModelOslcLinksInput input;

	/**
	 * When present, it selects the with-config repository queries, supplies the configuration id
	 * given to new external resources and makes reverse link types be cleared on added links; when
	 * empty the no-config queries are used.
	 */
	private final Optional<IExtConfiguration> modelAssignedGlobalConf;

	private final IModel model;

	private final IPerseusFactory perseusFactory;

	private final IMOExtResourceRepository moExtResourceRepository;

	private final IExtResourceRepository extResourceRepository;

	private final IOslcLinkingConfigurationHelper oslcLinkingConfiguration;

	private final ApplicationEventPublisher eventPublisher;

	private final Clock clock;

	/** keep track of changes that require ActRs */
	private final Set<UUID> actualDataModelChanges = new LinkedHashSet<>();

	public AddDeleteModelLinksOperation(IModelOslcLinksInput input, IModel model,
			IOslcLinkingConfigurationHelper oslcLinkingConfiguration, IMOExtResourceRepository moExtResourceRepository,
			IExtResourceRepository extResourceRepository, ApplicationEventPublisher eventPublisher, Clock clock,
			Optional<IExtConfiguration> modelAssignedGlobalConf, Collection<ModelObjectLinkChanges> changes,
			IPerseusFactory perseusFactory) {
		super();
		this.input = Objects.requireNonNull(input);
		this.model = Objects.requireNonNull(model);
		this.oslcLinkingConfiguration = Objects.requireNonNull(oslcLinkingConfiguration);
		this.moExtResourceRepository = Objects.requireNonNull(moExtResourceRepository);
		this.extResourceRepository = Objects.requireNonNull(extResourceRepository);
		this.eventPublisher = Objects.requireNonNull(eventPublisher);
		this.clock = Objects.requireNonNull(clock);
		this.modelAssignedGlobalConf = Objects.requireNonNull(modelAssignedGlobalConf);
		this.perseusFactory = Objects.requireNonNull(perseusFactory);

		// An object id appearing twice in changes throws IllegalStateException here, before the
		// model check below runs.
		changesByObjectId = changes.stream().collect(Collectors.toMap(c -> c.objectId(), c -> c));

		// Rejects the batch if any change targets a model other than the one passed in, so every
		// repository query below can use model.getUid().
		if (changes.stream().anyMatch(c -> c.modelId() != model.getUid())) {
			throw new IllegalArgumentException("The given link changes don't match the expected model.");
		}
	}

	/**
	 * Publishes ModelOslcLinksUpdatedEvent only when the update returns a Success. The event
	 * receives added and deleted links in one list, adds first, and a predicate that checks each
	 * link's id against actualDataModelChanges when the predicate is called.
	 */
	public IResult<Pair<List<IMOExtResource>, List<IMOExtResource>>> run() {
		IResult<Pair<List<IMOExtResource>, List<IMOExtResource>>> addsAndDeletesResult = updateLocalLinks();

		if (addsAndDeletesResult instanceof Success<Pair<List<IMOExtResource>, List<IMOExtResource>>> success) {
			var addsAndDeletes = success.data();
			var updatedMoerList = Stream
					.concat(//
							addsAndDeletes.getFirst().stream(), //
							addsAndDeletes.getSecond().stream())//
					.toList();

			eventPublisher.publishEvent(new ModelOslcLinksUpdatedEvent(this, input, model.getProjectId(),
					updatedMoerList, modelAssignedGlobalConf.map(IExtConfiguration::getUri),
					moer -> actualDataModelChanges.contains(moer.getId())));
		}
		return addsAndDeletesResult;
	}

	/**
	 * Every object's changes are converted to a descriptor before any record is written, so an
	 * unknown link type for any object aborts the whole batch with nothing saved.
	 */
	private IResult<Pair<List<IMOExtResource>, List<IMOExtResource>>> updateLocalLinks() {
		List<ModelObjectLinkChangesDescriptor> changeDescriptors = changesByObjectId.values().stream()//
				.map(molc -> toDescriptor(molc))//
				.toList();
		return updateLocalLinks(changeDescriptors);
	}

	/**
	 * Groups one object's adds and deletes by link type URI and pairs each group with its
	 * OslcLinkType from the linking configuration. Additions are taken as given; deletions are
	 * first resolved to stored link records, and requests matching no record are dropped.
	 */
	private ModelObjectLinkChangesDescriptor toDescriptor(ModelObjectLinkChanges changes) {
		var linkChangesByLinkTypeUri = new HashMap<URI, LinkChangesOfSingleType>();
		var addsByLinkTypeUri        = new HashMap<URI, List<OslcLinkTarget>>();
		var deletesByLinkTypeUri     = new HashMap<URI, List<OslcLinkTarget>>();

		changes.adds().stream().forEach(linkAddition -> {
			addsByLinkTypeUri.computeIfAbsent(linkAddition.linkTypeUri(), uri -> new ArrayList<>())
					.add(convert(linkAddition));
		});

		changes.deletes().stream().forEach(linkDeletion -> {
			Optional<IMOExtResource> optMoerToDelete;
			// A deletion by uid looks the record up by id alone; a deletion by URL looks it up by
			// model, object, link type prefix and local name, and target URL.
			if (linkDeletion instanceof LinkDeletionByUid deleteByUid) {
				optMoerToDelete = moExtResourceRepository.findById(deleteByUid.linkUid());
			} else if (linkDeletion instanceof LinkDeletionByUrl deleteByUrl) {
				URIRef linkTypeUriRef = new URIRef(deleteByUrl.linkTypeUri());
				optMoerToDelete = modelAssignedGlobalConf
						.map(config -> moExtResourceRepository.findBySourceLinkTypeAndTargetUrlWithConfig(model.getUid(),
								changes.objectId(), linkTypeUriRef.getPrefix(), linkTypeUriRef.getLocalName(),
								deleteByUrl.resourceUrl(), config.getUri()))
						.orElseGet(() -> moExtResourceRepository.findBySourceLinkTypeAndTargetUrlWithNoConfig(
								model.getUid(), changes.objectId(), linkTypeUriRef.getPrefix(),
								linkTypeUriRef.getLocalName(), deleteByUrl.resourceUrl()));
			} else {
				// Only the two deletion kinds above are handled; any other implementation fails
				// the whole batch.
				throw new IllegalArgumentException("Unexpected type of ILinkDeletion: " + linkDeletion);
			}

			// The resolved target is grouped under the link type URI stored on the found record.
			optMoerToDelete.ifPresent(toDelete -> {
				deletesByLinkTypeUri.computeIfAbsent(toDelete.getLinkTypeURI(), uri -> new ArrayList<>())
						.add(convert(toDelete));

				// Deleting links with status safe, local or pending require ActRs
				switch (toDelete.getStatus()) {
				// link marked as safe deleted, requires ACTRs
				case "S":
					// link marked as local deleted, requires ACTRs
				case "L":
					// link marked as pending to be saved, requires ACTRs
				case "P":
					actualDataModelChanges.add(toDelete.getId());
					break;
				default:
					break;
				}
			});
		});

		// Compute the LinkChangesOfSingleType and add them to the ChangeDescriptor
		Set<URI> linkTypeUris = new HashSet<>(addsByLinkTypeUri.keySet());
		// The union of both key sets gives one entry per link type touched by adds or deletes; a
		// type with only deletions gets an empty add list and vice versa.
		linkTypeUris.addAll(deletesByLinkTypeUri.keySet());

		for (URI linkTypeURI : linkTypeUris) {
			// A link type missing from the configuration throws IllegalArgumentException, aborting
			// the batch before anything is saved.
			OslcLinkType linkType = oslcLinkingConfiguration.findLinkType(linkTypeURI).orElseThrow(
					() -> new IllegalArgumentException(String.format(
							"The Link Type '%s' is not present in the OSLC Linking Configuration. Please refresh the page.",
							linkTypeURI)));

			List<OslcLinkTarget> adds = addsByLinkTypeUri.getOrDefault(linkTypeURI, List.of());

			List<OslcLinkTarget> deletes = deletesByLinkTypeUri.getOrDefault(linkTypeURI, List.of());

			linkChangesByLinkTypeUri.put(linkTypeURI, new LinkChangesOfSingleType(linkType, adds, deletes));
		}

		return new ModelObjectLinkChangesDescriptor(changes.objectId(),
				changes.objectTitle(), linkChangesByLinkTypeUri, changes.ignoreBacklinks());
	}

	/**
	 * Builds the target from the stored external resource's URI and title; throws
	 * NoSuchElementException if the record's external resource id no longer resolves.
	 */
	private OslcLinkTarget convert(IMOExtResource moer) {
		OslcLinkTarget lt = new OslcLinkTarget();
		var extRes = extResourceRepository.findById(moer.getExtResourceId()).orElseThrow();
		lt.setResource(extRes.getUri());
		lt.setLabel(extRes.getTitle());
		return lt;
	}

	/**
	 * Uses the URL and title exactly as supplied in the request.
	 */
	private OslcLinkTarget convert(LinkAddition add) {
		OslcLinkTarget lt = new OslcLinkTarget();
		lt.setResource(add.resourceUrl());
		lt.setLabel(add.title());
		return lt;
	}

	/**
	 * For each descriptor, loads the project's existing external resources for every URL the
	 * object adds or deletes, then computes the link records to save. Results accumulate across
	 * objects and are saved only after all descriptors are processed; the additions come back as
	 * the first list and the deletion-marked records as the second.
	 */
	private IResult<Pair<List<IMOExtResource>, List<IMOExtResource>>> updateLocalLinks(
			List<ModelObjectLinkChangesDescriptor> changeDescriptors) {
		Instant now = clock.instant();
		Map<IMOExtResource, IExtResource> adds = new HashMap<>();
		List<IMOExtResource> deletes = new ArrayList<>();
		// Shared across all descriptors: resources loaded for one object, and new ones created in
		// manageAdditions, are reused by later objects linking the same URL, so one URL yields one
		// external resource per batch.
		Map<String, IExtResource> extResourcesByUri = new HashMap<>();
		changeDescriptors.stream().forEach(changeDescriptor -> {
			Set<String> artifactUrls = changeDescriptor.linkChangesByLinkTypeUri().values().stream()
					.flatMap(e -> Stream.concat(//
							e.adds().stream().map(OslcLinkTarget::getResource), //
							e.deletes().stream().map(OslcLinkTarget::getResource)))
					.collect(Collectors.toSet());

			// Additions keep the whole OslcLinkType because manageAdditions reads its reverse URI;
			// deletions only need the link type URI.
			List<Pair<OslcLinkType, OslcLinkTarget>> linkTypeUriAndArtifactUrlAdditions = changeDescriptor
					.linkChangesByLinkTypeUri().entrySet().stream()
					.flatMap(e -> e.getValue().adds().stream()
							.map(add -> Pair.of(e.getValue().linkType(), add)))
					.toList();

			List<Pair<URI, OslcLinkTarget>> linkTypeUriAndArtifactUrlDeletions = changeDescriptor
					.linkChangesByLinkTypeUri().entrySet().stream()
					.flatMap(e -> e.getValue().deletes().stream().map(del -> Pair.of(e.getKey(), del))).toList();

			// Fetch the artifact of interest
			var existingExtResources = modelAssignedGlobalConf
					.map(config -> extResourceRepository.findByProjectAndUriListWithConfig(model.getProjectId(),
							artifactUrls, config.getUri()))
					.orElseGet(() -> extResourceRepository.findByProjectAndUriListWithNoConfig(model.getProjectId(),
							artifactUrls));

			// Collectors.toMap throws IllegalStateException if the repository returns two
			// resources with the same URI.
			extResourcesByUri.putAll(
					existingExtResources.stream().collect(Collectors.toMap(er -> er.getUri(), er -> er)));

			// Compute additions and add them to adds list
			Map<IMOExtResource, IExtResource> objAdds = manageAdditions(changeDescriptor.objectId(), now,
					linkTypeUriAndArtifactUrlAdditions, extResourcesByUri, changeDescriptor.ignoreBacklinks());
			adds.putAll(objAdds);

			// Compute deletions and add them to deletes list
			var objDeletes = manageDeletions(changeDescriptor.objectId(), now, linkTypeUriAndArtifactUrlDeletions,
					changeDescriptor.ignoreBacklinks());
			deletes.addAll(objDeletes);
		});

		// External resources are saved first; new link records reference them through the id set
		// in manageAdditions. A HashSet is used because several links can share one resource.
		if (!adds.isEmpty()) {
			extResourceRepository.saveAll(new HashSet<IExtResource>(adds.values()));
		}

		if (!adds.isEmpty()) {
			moExtResourceRepository.saveAll(adds.keySet());
		}

		// Deletions are saved rather than removed: manageDeletions only changes their status to E
		// or Q.
		if (!deletes.isEmpty()) {
			moExtResourceRepository.saveAll(deletes);
		}

		return new Success<>(Pair.of(new ArrayList<>(adds.keySet()), deletes));
	}

	/**
	 * Re-finds each target link by source object, link type and target URL and sets its deletion
	 * status; targets with no stored record are skipped. Example: a record with a reverse link
	 * type and status L becomes E under ForceDeleteModelOslcLinksInput but Q otherwise, while one
	 * without a reverse link type becomes E in both cases.
	 */
	private List<IMOExtResource> manageDeletions(String objectId, Instant now,
			List<Pair<URI, OslcLinkTarget>> linkTypeUriAndArtifactUrlDeletions, boolean ignoreBacklinks) {
		// By default non-ignoreBacklinks are just pending
		final String LINK_IS_PENDING = "Q";
		// But if we are ignoring the backlinks then all deletions become E
		final String LINK_IS_ENTIRELY_DELETED = "E";
		// Force deletion only changes the outcome for records whose current status is L.
		boolean forceDeletes = input instanceof ForceDeleteModelOslcLinksInput;
		List<IMOExtResource> deletes = new ArrayList<>();

		for (Pair<URI, OslcLinkTarget> pair : linkTypeUriAndArtifactUrlDeletions) {
			URI linkTypeUri = pair.getFirst();
			OslcLinkTarget resource = pair.getSecond();
			URIRef uriRef = new URIRef(linkTypeUri);
			var deletedMoer = modelAssignedGlobalConf
					.map(config -> moExtResourceRepository.findBySourceLinkTypeAndTargetUrlWithConfig(model.getUid(),
							objectId, uriRef.getPrefix(), uriRef.getLocalName(), resource.getResource(),
							config.getUri()))
					.orElseGet(() -> moExtResourceRepository.findBySourceLinkTypeAndTargetUrlWithNoConfig(
							model.getUid(), objectId, uriRef.getPrefix(), uriRef.getLocalName(),
							resource.getResource()))
					.map(moer -> {
						String deletionStatus;
						if (ignoreBacklinks
								// without a backlink there is nothing to wait for, the link is deleted
								|| !moer.hasReverseLinkType()
								// if this backlink is local to the model and we are requiring a force deletion we
								// just consider it deleted.
								|| (forceDeletes && "L".equals(moer.getStatus())))
							deletionStatus = LINK_IS_ENTIRELY_DELETED;
						else
							deletionStatus = LINK_IS_PENDING;
						moer.setStatus(deletionStatus);
						return moer;
					}).orElse(null);
			if (deletedMoer != null) {
				deletes.add(deletedMoer);
			}
		}
		return deletes;
	}

	/**
	 * Returns each added link record mapped to its external resource. A resource is created when
	 * its URL was not found, and a record when no link with the same object, link type and target
	 * exists.
	 */
	private Map<IMOExtResource, IExtResource> manageAdditions(String objectId, Instant now,
			List<Pair<OslcLinkType, OslcLinkTarget>> linkTypeUriAndArtifactUrlAdditions,
			Map<String, IExtResource> extResourcesByUri, boolean ignoreBacklinks) {
		// By default non-ignoreBacklinks are just pending
		final String LINK_IS_PENDING = "P";
		// But if there is no backlink to maintain then all additions become S
		final String LINK_IS_SAFE_DELETED = "S";

		Map<IMOExtResource, IExtResource> moers = new HashMap<>();

		for (Pair<OslcLinkType, OslcLinkTarget> pair : linkTypeUriAndArtifactUrlAdditions) {
			OslcLinkType linkType = pair.getFirst();
			OslcLinkTarget linkTarget = pair.getSecond();

			String resourceUrl = linkTarget.getResource();

			// computeIfAbsent also stores a newly created resource in the shared map, so repeated
			// adds of the same URL reuse it.
			IExtResource extResource = extResourcesByUri.computeIfAbsent(resourceUrl, url -> {
				IExtResource newER = perseusFactory.newExtResource();
				newER.setId(UUID.randomUUID());
				newER.setUri(url);
				newER.setConfigurationId(modelAssignedGlobalConf.map(IExtConfiguration::getId).orElse(null));
				newER.setProjectId(model.getProjectId());
				newER.setTitle(linkTarget.getLabel());
				return newER;
			});

			URIRef uriRef = new URIRef(linkType.getUri());
			// Example: with backlinks kept, a link type with a reverse URI and no global
			// configuration gives P; ignoring backlinks, a type without a reverse URI, or an
			// assigned global configuration each give S.
			String creationStatus = ignoreBacklinks || linkType.getReverseURI() == null
					|| modelAssignedGlobalConf.isPresent() ? LINK_IS_SAFE_DELETED : LINK_IS_PENDING;
			IMOExtResource updatedMoer = modelAssignedGlobalConf
					.map(config -> moExtResourceRepository.findBySourceLinkTypeAndTargetUrlWithConfig(model.getUid(),
							objectId, uriRef.getPrefix(), uriRef.getLocalName(), resourceUrl, config.getUri()))
					.orElseGet(() -> moExtResourceRepository.findBySourceLinkTypeAndTargetUrlWithNoConfig(
							model.getUid(), objectId, uriRef.getPrefix(), uriRef.getLocalName(), resourceUrl))
					.map(moer -> {
						// Switch on the status of the existing MOER
						switch (moer.getStatus()) {
						// MOER already in DB but flagged E, Q or D => create an ActR
						case "E":
						case "D":
						case "Q":
							// An existing record coming back from status E, D or Q counts as a
							// data change; one in any other status only receives the new status.
							actualDataModelChanges.add(moer.getId());
							break;
						// No ActR for any other status
						default:
							break;
						}

						// Update the link status with retrieved MOER
						moer.setStatus(creationStatus);
						return moer;
					})//
					.orElseGet(() -> {
						// MOER doesn't already exists, create it with new uuid, then create an ActR
						IMOExtResource newMoer = perseusFactory.newMOExtResource();
						// The new record points to its external resource by id, which is why
						// updateLocalLinks saves external resources before link records.
						newMoer.setExtResourceId(extResource.getId());
						newMoer.setLinkTypeURI(uriRef);
						newMoer.setModelId(model.getUid());
						newMoer.setObjectUid(objectId);
						newMoer.setProjectId(model.getProjectId());
						newMoer.setStatus(creationStatus);
						newMoer.setId(UUID.randomUUID());
						newMoer.setTitle(linkTarget.getLabel());

						// if MOER is newly created -> ActR
						actualDataModelChanges.add(newMoer.getId());

						// we map the link to the moer
						moers.put(newMoer, extResource);

						return newMoer;
					});

			// the reverse link type is only kept when no global configuration is assigned
			if (modelAssignedGlobalConf.isEmpty()) {
				// Without a global configuration the reverse URI is copied only when the link type
				// has one, so an existing record otherwise keeps its earlier value; with a global
				// configuration it is always cleared.
				Optional.ofNullable(linkType.getReverseURI()).ifPresent(reverseURI -> {
					updatedMoer.setReverseLinkType(reverseURI.toString());
				});
			} else {
				updatedMoer.setReverseLinkType(null);
			}

			// For a newly created record this re-puts the entry already added in orElseGet,
			// overwriting it with the same pair.
			moers.put(updatedMoer, extResource);
		}
		return moers;
	}

}
