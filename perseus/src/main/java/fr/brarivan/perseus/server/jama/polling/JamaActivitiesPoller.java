/*
 * Mirrors one Jama project's URL-link activities onto the links of model objects in one project.
 * poll() sets up the project owner's authentication and reads the stored last-poll date. It then
 * fetches activities since that date and keeps URL additions and deletions that point into this
 * project's models. For each model object involved, it compares the Jama links with the stored
 * external links to work out which links to add and which to delete. The changes are grouped per
 * model and applied under a model lock. The association's custom options carry state between
 * polls: the last processed date and the current error message, which is pushed to the editing
 * context whenever it changes.
 */
package fr.brarivan.perseus.server.jama.polling;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.security.PerseusPollingUser;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.oslc.OslcAssociationOptions;
import fr.brarivan.perseus.server.jama.JamaUriUtils;
import fr.brarivan.perseus.server.jama.JamaUtils;
import fr.brarivan.perseus.server.jama.domain.api.IJamaClient;
import fr.brarivan.perseus.server.jama.domain.api.IJamaClientFactory;
import fr.brarivan.perseus.server.jama.domain.api.IJamaLinkService;
import fr.brarivan.perseus.server.jama.domain.api.IJamaTypeMappingSearchService;
import fr.brarivan.perseus.server.jama.dto.JamaActivityDTO;
import fr.brarivan.perseus.server.jama.dto.JamaItemDTO;
import fr.brarivan.perseus.server.jama.dto.JamaLinkDTO;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oslc.api.ILinkDeletion;
import fr.brarivan.perseus.server.oslc.api.IModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationService;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationService;
import fr.brarivan.perseus.server.oslc.api.LinkAddition;
import fr.brarivan.perseus.server.oslc.api.LinkDeletionByUid;
import fr.brarivan.perseus.server.oslc.api.ModelObjectLinkChanges;
import fr.brarivan.perseus.server.oslc.services.AddDeleteModelLinksOperation;
import fr.brarivan.perseus.server.oslc.services.IAddDeleteModelLinksOperationFactory;
import fr.brarivan.perseus.server.repositories.IMOExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.api.IModelLockService;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectSearchService;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.util.Pair;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

public final class JamaActivitiesPoller {

	/**
	 * Custom-option key under which the latest polling error is stored on the association; a null
	 * value means the last poll succeeded.
	 */
	public static final String POLLING_ERROR_MESSAGE_ASSOCIATION_OPTION = "jama.polling.errorMessage";

	/**
	 * Custom-option key holding the activity date used as the lower bound for the next poll.
	 */
	private static final String LAST_DATE_ASSOCIATION_OPTION = "jama.polling.lastDate";

	private static final Logger LOG = LoggerFactory.getLogger(JamaActivitiesPoller.class);

	/**
	 * Explicit grouping following the format P4C URLs to determine Model elements
	 */
	private static final String P4C_ITEM_REGEXP = ".*/oslc/model/(?<projectId>[a-zA-Z0-9_\\\\-]+)/(?<modelId>[0-9]+)/(?<objectId>[a-zA-Z0-9_\\\\-]+)"; //$NON-NLS-1$

	/**
	 * The zone is fixed to UTC, so the Z pattern always prints "+0000" after the millisecond
	 * field. Values written with this formatter are compared as plain strings with activity dates
	 * in poll(), so both must share this text form.
	 */
	private static final DateTimeFormatter DATE_FORMATTER = new DateTimeFormatterBuilder()
			.appendPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").toFormatter() //$NON-NLS-1$
			.withZone(ZoneOffset.UTC);

	/**
	 * Identifies the association whose custom options hold the last date and the error message; it
	 * is also used to check that the association still exists before links are written.
	 */
	private final UUID associationId;

	/**
	 * The project whose models receive the links; it must equal the projectId group of an activity
	 * URL for that activity to be processed.
	 */
	private final String projectId;

	private final int jamaProjectId;

	private final IOAuthFriend oauthFriend;

	private final IMOExtResourceRepository moExtResourceRepository;

	private final IModelObjectRepository modelObjectRepository;

	private final IOslcAssociationService oslcAssociationService;

	private final IAccountSearchService accountSearchService;

	private final IProjectSearchService projectSearchService;

	private final IRoleSearchService roleSearchService;

	private final IOslcLinkingConfigurationService oslcLinkingConfigurationService;

	private final IProjectEditingContextService projectEditingContextService;

	private final IJamaTypeMappingSearchService jamaTypeMappingSearchService;

	private final IProjectOwnershipSearchService projectOwnershipSearchService;

	private final IModelLockService modelLockService;

	private final IMetaclassRegistry metaclassRegistry;

	private final IAddDeleteModelLinksOperationFactory addDeleteModelLinksOperationFactory;

	private final IJamaClientFactory jamaClientFactory;

	private final IJamaLinkService jamaLinkService;

	private final IUriProvider oslcUriProvider;

	private final ApplicationContext applicationContext;

	public JamaActivitiesPoller(UUID associationId, String projectId, int jamaProjectId, IOAuthFriend oauthFriend,
			IMOExtResourceRepository moExtResourceRepository, IModelObjectRepository modelObjectRepository,
			IOslcAssociationService oslcAssociationService, IAccountSearchService accountSearchService,
			IProjectSearchService projectSearchService, IRoleSearchService roleSearchService,
			IOslcLinkingConfigurationService oslcLinkingConfigurationService,
			IProjectEditingContextService projectEditingContextService,
			IJamaTypeMappingSearchService jamaTypeMappingSearchService,
			IProjectOwnershipSearchService projectOwnershipSearchService, IModelLockService modelLockService,
			IMetaclassRegistry metaclassRegistry,
			IAddDeleteModelLinksOperationFactory addDeleteModelLinksOperationFactory,
			IJamaClientFactory jamaClientFactory, IJamaLinkService jamaLinkService, IUriProvider oslcUriProvider,
			ApplicationContext applicationContext) {
		this.associationId = Objects.requireNonNull(associationId);
		this.projectId = Objects.requireNonNull(projectId);
		this.jamaProjectId = Objects.requireNonNull(jamaProjectId);
		this.oauthFriend = Objects.requireNonNull(oauthFriend);
		this.moExtResourceRepository = Objects.requireNonNull(moExtResourceRepository);
		this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
		this.oslcAssociationService = Objects.requireNonNull(oslcAssociationService);
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
		this.projectSearchService = Objects.requireNonNull(projectSearchService);
		this.roleSearchService = Objects.requireNonNull(roleSearchService);
		this.oslcLinkingConfigurationService = Objects.requireNonNull(oslcLinkingConfigurationService);
		this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
		this.jamaTypeMappingSearchService = Objects.requireNonNull(jamaTypeMappingSearchService);
		this.projectOwnershipSearchService = Objects.requireNonNull(projectOwnershipSearchService);
		this.modelLockService = Objects.requireNonNull(modelLockService);
		this.metaclassRegistry = Objects.requireNonNull(metaclassRegistry);
		this.addDeleteModelLinksOperationFactory = Objects.requireNonNull(addDeleteModelLinksOperationFactory);
		this.jamaClientFactory = Objects.requireNonNull(jamaClientFactory);
		this.jamaLinkService = Objects.requireNonNull(jamaLinkService);
		this.oslcUriProvider = Objects.requireNonNull(oslcUriProvider);
		this.applicationContext = Objects.requireNonNull(applicationContext);
	}

	/**
	 * Any exception is caught here and turned into the association's error message, so the
	 * scheduler calling poll() never sees a failure. The last date is saved only after every model
	 * update succeeds, so a failed poll replays the same activities next time.
	 */
	public void poll() {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Poll Jama Friend %s", oauthFriend.getName())); //$NON-NLS-1$
		}
		try (IJamaClient jamaClient = jamaClientFactory.createJamaClient(oauthFriend)) {
			// This must run before any repository or service access, because it fails with
			// IllegalStateException when there is no enabled owner.
			this.loginAsProjectOwner();
			String lastDate = getLastDate();

			List<JamaActivityDTO> allActivities = jamaClient.getActivities(this.jamaProjectId, "PUBLIC", "URL", //$NON-NLS-1$
					Optional.ofNullable(lastDate));

			if (!allActivities.isEmpty()) {
				// Activities stamped exactly at the stored date are dropped, because the stored
				// date was itself taken from an activity already handled by the previous poll.
				List<JamaActivityDTO> relevantActivities = allActivities.stream() //
						.filter(activity -> !activity.date().equals(lastDate)) //
						.filter(activity -> "URL added".equals(activity.action()) //$NON-NLS-1$
								|| "URL deleted".equals(activity.action())) //$NON-NLS-1$
						.toList();
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("%d activities occurred after last polling: %s", relevantActivities.size(), //$NON-NLS-1$
							lastDate));
				}

				// Maps model uid to (object uid to builder), so that all changes for one model go
				// into a single link operation.
				var changesPerModel = new HashMap<Long, Map<String, ModelObjectLinkChanges.Builder>>();

				// Here we make sure that the request to the Jama client is not part of the
				// transaction
				for (Pair<IModelObject, JamaItemDTO> involvedPair : getInvolvedPairs(jamaClient, relevantActivities)) {
					IModelObject modelObject = involvedPair.getFirst();
					// An empty Optional means the links are already consistent, so no builder is
					// created for that object.
					synchronize(jamaClient, modelObject, involvedPair.getSecond()).ifPresent(moChangePair -> {
						Map<String, ModelObjectLinkChanges.Builder> moChangesBuilders = changesPerModel
								.computeIfAbsent(modelObject.getModelUid(), k -> new HashMap<>());
						ModelObjectLinkChanges.Builder builder = moChangesBuilders.computeIfAbsent(modelObject.getUid(),
								k -> ModelObjectLinkChanges.forModelObject(modelObject.getModelUid(), modelObject.getUid())
										.withIgnoreBacklinks(true)
										.withObjectTitle(modelObject.getName()));
						moChangePair.getFirst().forEach(builder::addAddition);
						moChangePair.getSecond().forEach(builder::addDeletion);
					});
				}

				if (!changesPerModel.isEmpty()) {
					// get() throws when the project has no editing context; the generic catch
					// below records that as the error message.
					String editingContextId = this.projectEditingContextService.getEditingContextId(projectId).get();

					for (var modelChanges : changesPerModel.entrySet()) {
						List<ModelObjectLinkChanges> changesList = modelChanges.getValue().values().stream()
								.map(ModelObjectLinkChanges.Builder::build).toList();
						// The set of object uids passed here is the key set of the same map whose
						// builders produced changesList, so the two stay aligned.
						IModelOslcLinksInput input = new PollingUpdateOslcLinksInput(UUID.randomUUID(), editingContextId,
								modelChanges.getKey(), modelChanges.getValue().keySet());

						AddDeleteModelLinksOperation operation = addDeleteModelLinksOperationFactory.create(input,
								changesList);
						this.updateModelLinks(input, operation);
					}
				}

				// The first activity returned, not the first relevant one, becomes the new bound.
				// The bound therefore moves forward even when every activity was filtered out.
				this.oslcAssociationService.saveOslcAssociationCustomOption(this.associationId, LAST_DATE_ASSOCIATION_OPTION,
						allActivities.get(0).date());
			}
			// Passing null clears any earlier error; nothing is written or dispatched when no
			// error was stored.
			this.updateOslcAssociationErrorMessage(null);
		} catch (AuthenticationRequired e) {
			String message = String.format("Authentication error while polling Jama project. Please login as user %s and recreate the association to the Jama Project.",
					getProjectOwner().map(Account::getName).orElse(SecurityContextHolder.getContext().getAuthentication().getName()));
			LOG.error(message);
			this.updateOslcAssociationErrorMessage(message);
		} catch (Exception e) {
			String message = String.format(
					"An exception occurred while polling Jama project '%d' on behalf of the owner of project '%s': %s", //$NON-NLS-1$
					jamaProjectId, projectId, e.getMessage());
			LOG.error(message);
			this.updateOslcAssociationErrorMessage(message);
		}
	}

	/**
	 * Does nothing except log when the association has been removed since polling started, so
	 * links are not written for a deleted association.
	 */
	@Transactional
	private void updateModelLinks(IModelOslcLinksInput input, AddDeleteModelLinksOperation operation)
			throws TimeoutException, InterruptedException {
		if (this.oslcAssociationService.findAssociation(this.associationId).isPresent()) {
			// Actually change the links on the Models
			AtomicReference<Failure<?>> failure = new AtomicReference<>();
			// A Failure from the operation cannot be thrown out of the supplier, so it is kept in
			// the AtomicReference and rethrown after the lock is released.
			Function<IModelOslcLinksInput, ? extends IPayload> supplier = new Function<IModelOslcLinksInput, IPayload>() {
				@Override
				public IPayload apply(IModelOslcLinksInput t) {
					// Failures of the link operation are logged and recorded; the supplier returns
					// null and the poll fails afterwards so the last date is not advanced.
					IResult<Pair<List<IMOExtResource>, List<IMOExtResource>>> result = operation.run();
					if (result instanceof Failure<?> fail) {
						LOG.error(fail.message());
						failure.set(fail);
					}
					// The payload returned by lockAndRun is not used; success or failure is read
					// from the reference.
					return null;
				}
			};
			this.modelLockService.lockAndRun(input.modelId(), input, supplier);
			if (failure.get() != null) {
				// This exception reaches poll()'s generic catch, so the message is stored and the
				// last date is not saved.
				throw new IllegalStateException(failure.get().message());
			}
		} else {
			LOG.info(String.format("Aborted polling of Jama project with id %d: the association cannot be found", this.jamaProjectId)); //$NON-NLS-1$
		}
	}

	/**
	 * The owner's authentication is installed only when the context is empty or holds a different
	 * username, so repeated polls under the same owner keep the existing authentication.
	 */
	private void loginAsProjectOwner() {
		Optional<Account> optOwner = this.getProjectOwner();
		if (optOwner.isPresent()) {
			Account ownerAccount = optOwner.get();
			Authentication currentAuth = SecurityContextHolder.getContext().getAuthentication();
			if (currentAuth == null || !ownerAccount.getUsername().equals(currentAuth.getName())) {
				// orElseThrow fails the poll if the owner's role record cannot be found.
				Role ownerRole = this.roleSearchService.findById(ownerAccount.getRole().getId()).orElseThrow();
				// The principal carries exactly one authority, "ROLE_" followed by the role name;
				// for example, role "admin" becomes "ROLE_admin".
				Authentication ownerAuth = new UsernamePasswordAuthenticationToken(
						new PerseusPollingUser(ownerAccount.getId(), ownerAccount.getUsername()), List.of(),
						List.of(new SimpleGrantedAuthority("ROLE_" + ownerRole.getName()))); //$NON-NLS-1$
				LOG.info(String.format("Setting authentication to '%s' to poll jama project '%d'", ownerAuth.getName(), //$NON-NLS-1$
						this.jamaProjectId));
				SecurityContextHolder.getContext().setAuthentication(ownerAuth);
			}
		} else {
			throw new IllegalStateException(String.format("The owner of the project '%s' is missing or not enabled. Polling on their behalf is impossible.", this.projectId));
		}
	}

	/**
	 * Only the first ownership record is used, and its account is returned only if it is enabled.
	 * Otherwise the result is empty, which both loginAsProjectOwner and the authentication error
	 * message handle.
	 */
	private Optional<Account> getProjectOwner() {
		return this.projectOwnershipSearchService.findAllByProjectId(projectId).stream() //
				.findFirst() //
				.map(ProjectOwnership::getOwner) //
				.map(AggregateReference::getId) //
				.flatMap(projectOwnerId -> this.accountSearchService.findAllById(List.of(projectOwnerId)).stream() //
						.filter(Account::isEnabled) //
						.findFirst()); //
	}

	/**
	 * Returns the distinct (model object, Jama item) pairs to reconcile, keeping activities in
	 * their given order. An activity is kept only if its URL targets this project, the model
	 * object exists, and the Jama item's type has an OSLC type mapping.
	 */
	private List<Pair<IModelObject, JamaItemDTO>> getInvolvedPairs(IJamaClient jamaClient,
			List<JamaActivityDTO> activities) {
		List<Pair<IModelObject, JamaItemDTO>> toSynchronize = new ArrayList<>();
		for (JamaActivityDTO activity : activities) {
			int jamaItemId = activity.item();

			// Only process the associations whose link is a P4C Item
			Matcher p4cMatcher = Pattern.compile(P4C_ITEM_REGEXP).matcher(activity.details());
			if (p4cMatcher.matches()) {
				String linkProjectId = p4cMatcher.group("projectId");
				// Is it our project ?
				if (linkProjectId.equals(projectId)) {
					Long modelId = Long.valueOf(p4cMatcher.group("modelId"));
					String objectId = p4cMatcher.group("objectId");

					// Skip already processed
					if (toSynchronize.stream().noneMatch(pair -> {
						IModelObject existingMO = pair.getFirst();
						JamaItemDTO existingItem = pair.getSecond();
						return existingMO.getModelUid() == modelId && existingMO.getUid().equals(objectId)
								&& existingItem.id() == jamaItemId;
					})) {
						try {
							Optional<IModelObject> optModelObject = this.modelObjectRepository
									.findById(new ModelObjectID(modelId, objectId));
							// Is there a Jama Type Mapping available
							JamaItemDTO jamaItem = jamaClient.getItem(jamaItemId);
							if (optModelObject.isPresent() && this.jamaTypeMappingSearchService
									.getOslcTypeURI(this.oauthFriend.getRootServicesURI(), jamaItem.getType()).isPresent()) {
								IModelObject modelObject = optModelObject.get();
								toSynchronize.add(Pair.of(modelObject, jamaItem));
							}
						} catch (Exception e) {
							LOG.error(String.format("%s - Unable to synchronize Jama item %s",
									SecurityContextHolder.getContext().getAuthentication().getName(), jamaItemId), e);
							// Any lookup failure stops the whole poll rather than skipping the
							// activity, so the last date stays unchanged.
							throw new IllegalStateException(String.format("Unable to synchronize Jama item %s: %s", //$NON-NLS-1$
									jamaItemId, e.getMessage()), e);
						}
					}
				}
			}
		}
		return toSynchronize;
	}

	/**
	 * Returns the links to add to and delete from the model object so that its external links to
	 * this Jama item match the Jama links that point back at it. Returns empty when both lists are
	 * empty.
	 */
	private Optional<Pair<List<LinkAddition>, List<ILinkDeletion>>> synchronize(IJamaClient jamaClient,
			IModelObject modelObject, JamaItemDTO jamaItem) throws IOException, AuthenticationRequired {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Synchronize links between P4C %s and Jama %s", modelObject.getName(), //$NON-NLS-1$
					jamaItem.getName()));
		}

		// The object's ABOUT URI is the URL that Jama links must carry to count as pointing at
		// this object.
		String modelObjectUrl = this.oslcUriProvider.getURI(new BasicModelObjectID(projectId, modelObject.getModelUid(), modelObject.getUid()),
				IUriProvider.UriKind.ABOUT).toString();

		String jamaItemUrl = JamaUriUtils.createItemURL(JamaUtils.getJamaServerHost(this.oauthFriend),
				this.jamaProjectId, jamaItem.id());
		// Loads stored links of status "S" from this object that target this Jama item, together
		// with their reverse link types.
		List<IMOExtResource> p4cLinks = this.moExtResourceRepository.findBySourceStatusAndTargetUrlWithReverseWithNoConfig(modelObject.getModelUid(),
				modelObject.getUid(), "S", jamaItemUrl); //$NON-NLS-1$
		List<JamaLinkDTO> jamaLinks = jamaClient.getLinks(jamaItem.id()).stream()
				.filter(link -> link.url().equals(modelObjectUrl)).toList();

		// Calculate inverse links to add.
		MetaclassDTO modelObjectType = metaclassRegistry.getMetaclassByUid(modelObject.getMetaclassUid()).orElseThrow();
		MetaclassQName metaclassQName = new MetaclassQName(modelObjectType.getName(), modelObjectType.getMetamodelURI().toString());
		List<LinkAddition> additions = new ArrayList<>();
		for (JamaLinkDTO jamaLink : jamaLinks) {
			// Jama links whose type cannot be resolved are ignored both here and in the deletion
			// check.
			String linkTypeUri = this.jamaLinkService.getLinkTypeUri(jamaLink);
			if (linkTypeUri == null) {
				continue;
			}
			// Finds the configured linking for this project and metaclass whose reverse URI equals
			// the Jama link type. The linking's forward URI becomes the type of the link to add.
			Optional<URI> optInverseLinkTypeUri = this.oslcLinkingConfigurationService.getOslcLinkings(this.projectId, metaclassQName).stream()
				.filter(linking -> String.valueOf(linking.getLinkType().getReverseURI()).equals(linkTypeUri))
				.findFirst().map(linking -> linking.getLinkType().getUri());
			// A link is added only if no stored link already has this reverse type. For example, a
			// Jama link of type T with configured linking (U, reverse T) adds a link of type U
			// unless a stored link with reverse type T exists.
			if (optInverseLinkTypeUri.isPresent() && p4cLinks.stream()
					.noneMatch(p4cLink -> linkTypeUri.equals(p4cLink.getReverseLinkType()))) {
				additions.add(new LinkAddition(optInverseLinkTypeUri.get(), jamaItemUrl, jamaItem.getName()));
			}
		}
		// Calculate superfluous links to delete.
		List<ILinkDeletion> deletions = new ArrayList<>();
		// A stored link is deleted when no Jama link of a resolvable type has its reverse type,
		// which covers links removed on the Jama side.
		for (IMOExtResource p4cLink : p4cLinks) {
			if (jamaLinks.stream().map(this.jamaLinkService::getLinkTypeUri).filter(Objects::nonNull)
					.noneMatch(linkTypeUri -> linkTypeUri.equals(p4cLink.getReverseLinkType()))) {
				deletions.add(new LinkDeletionByUid(p4cLink.getId()));
			}
		}

		if (additions.isEmpty() && deletions.isEmpty()) {
			return Optional.empty();
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Creating %d missing links", additions.size())); //$NON-NLS-1$
				LOG.debug(String.format("Deleting %d irrelevant links", deletions.size())); //$NON-NLS-1$
			}
			return Optional.of(Pair.of(additions, deletions));
		}
	}

	/**
	 * Returns the stored bound, or sets a first one from the association's creation date, or from
	 * the project's creation date when the association has none. That first value is saved so
	 * later polls start from the same point. When the association has no options at all, the
	 * project date is returned but not saved.
	 */
	private String getLastDate() {
		try {
			Optional<OslcAssociationOptions> optOptions = this.oslcAssociationService.getOslcAssociationOptions(associationId);
			if (optOptions.isPresent()) {
				OslcAssociationOptions options = optOptions.get();
				Object lastDate = options.getCustom().get(LAST_DATE_ASSOCIATION_OPTION);
				if (lastDate == null) {
					Instant associationCreationDate = options.getCreatedOn();
					if (associationCreationDate != null) {
						lastDate = DATE_FORMATTER.format(associationCreationDate);
					} else {
						lastDate = getProjectCreationDate();
					}
					this.oslcAssociationService.saveOslcAssociationCustomOption(associationId, LAST_DATE_ASSOCIATION_OPTION, lastDate.toString());
				}
				return lastDate.toString();
			} else {
				return getProjectCreationDate();
			}
		} catch (IOException e) {
			// IOException from the association service is rethrown unchecked and handled by
			// poll()'s generic catch.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Throws when the project cannot be found, which ends the poll with that message recorded.
	 */
	private String getProjectCreationDate() {
		Instant projectCreationDate = this.projectSearchService.findById(projectId).map(Project::getCreatedOn)
				.orElseThrow(() -> new IllegalStateException(String.format("The project with id %s has no creation date", projectId)));
		return DATE_FORMATTER.format(projectCreationDate);
	}

	/**
	 * Writes and dispatches only when the message differs from the stored one. String.valueOf maps
	 * both null and an absent value to "null", so clearing an already empty message is a no-op.
	 * Nothing happens when the association has no options.
	 */
	private void updateOslcAssociationErrorMessage(String message) {
		try {
			Optional<OslcAssociationOptions> optOptions = this.oslcAssociationService.getOslcAssociationOptions(associationId);
			if (optOptions.isPresent()) {
				OslcAssociationOptions options = optOptions.get();

				Object previousValue = options.getCustom().get(POLLING_ERROR_MESSAGE_ASSOCIATION_OPTION);
				if (!String.valueOf(previousValue).equals(String.valueOf(message))) {
					this.oslcAssociationService.saveOslcAssociationCustomOption(associationId, POLLING_ERROR_MESSAGE_ASSOCIATION_OPTION, message);
					PollingUpdateErrorMessageInput input = new PollingUpdateErrorMessageInput(UUID.randomUUID(), associationId, projectId);
					String editingContextId = this.projectEditingContextService.getEditingContextId(projectId).get();
					// The dispatcher is looked up from the application context on each call rather
					// than injected; the mutation is sent to the project's editing context so the
					// new message is published there.
					IEditingContextDispatcher dispatcher = this.applicationContext.getBean(IEditingContextDispatcher.class);
					dispatcher.dispatchMutation(editingContextId, input);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

}
