/*
 * Serves a project's models. It saves a model by deleting or updating it under a per-model lock
 * with bounded retries, creates empty models, lists models with optional root summaries, and
 * exposes a tree of model objects. Tree reads go through getModelForest, which builds one Forest
 * per model uid and caches it in a synchronized map. The forest gets its nodes through callbacks
 * into loadModelObject, loadChildren and loadRoots, which read repository rows and turn them into
 * nodes. After a locked save has run its operation, the cached forest for that model is dropped,
 * so the next read rebuilds it from the repository.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.common.services.api.ILabelProvider;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.dto.model.ModelObjectDTO;
import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;
import fr.brarivan.perseus.server.jobs.JobOutcome;
import fr.brarivan.perseus.server.jobs.publish.PublishModelPayload;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.repositories.IImageRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.repositories.IModelRepository;
import fr.brarivan.perseus.server.services.api.IModelLockService;
import fr.brarivan.perseus.server.services.api.IModelService;
import fr.brarivan.perseus.server.services.api.ITreeNode;
import fr.brarivan.perseus.server.services.api.dto.model.ModelObjectNode;
import fr.brarivan.perseus.server.services.api.dto.model.RepresentationTypeNode;
import fr.brarivan.perseus.server.services.api.dto.model.graphql.CreateModelInput;
import fr.brarivan.perseus.server.services.api.dto.model.graphql.CreateModelSuccessPayload;
import fr.brarivan.perseus.server.services.api.model.BasicModelID;
import fr.brarivan.perseus.server.services.api.model.IModelLinkChangeManager;
import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;
import fr.brarivan.perseus.server.util.RepresentationComparator;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.sirius.components.core.api.IPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Spring service bean whose collaborators all arrive through the single constructor; the class
 * keeps no mutable state except the forest cache.
 */
@Service
public class ModelService implements IModelService {

    private static final Logger LOG = LoggerFactory.getLogger(ModelService.class);

    /**
     * Metaclass names used only by metaclassRank to order a model's roots; a root is matched by
     * the exact name of its metaclass.
     */
    private static final String METADATA_MC_NAME = "Metadata";

    private static final String LIBRARY_MC_NAME = "Library";

    private static final String PROJECT_MC_NAME = "Project";

    private final RepresentationComparator representationComparator;

    private final IPerseusFactory perseusFactory;

    private final Clock clock;

    private final IProjectAccessLevelService projectAccessLevelService;

    private final IMetamodelRegistry mmRegistry;

    private final IMetaclassRegistry mcRegistry;

    private final IImageRepository imageRepo;

    private final IModelRepository modelRepo;

    private final IModelObjectRepository modelObjectRepo;

    private final MessageSourceAccessor modelMessageSourceAccessor;

    private final PlatformTransactionManager transactionManager;

    private final IUriProvider uriProvider;

    private final ILabelProvider<IModelObject> modelObjectLabelProvider;

    private final ApplicationEventPublisher eventPublisher;

    private final IModelLinkChangeManager modelLinkChangeManager;

    private final IModelLockService modelLockService;

    /**
     * Upper bound on lock attempts in save, read from the perseus.model-publish-attempts property
     * with a default of 10; zero or a negative value means save never tries and returns its preset
     * error payload.
     */
    private final int modelPublishAttempts;

    /**
     * Forest cache keyed by model uid. The synchronized wrapper makes each computeIfAbsent run
     * under the map's own lock, so two readers of the same model share one forest;
     * saveOnLockedModel removes the entry after a save.
     */
    private final Map<Long, Forest<String, ITreeNode>> modelsByID = Collections
            .synchronizedMap(new HashMap<>());

    /**
     * Each collaborator is checked with requireNonNull, so a missing bean fails at construction
     * instead of at first use; the attempt count is taken as given.
     */
    ModelService(RepresentationComparator representationComparator, IPerseusFactory perseusFactory,
            Clock clock, IProjectAccessLevelService projectAccessLevelService,
            IMetamodelRegistry mmRegistry, IMetaclassRegistry mcRegistry, IImageRepository imageRepo,
            IModelRepository modelRepo, IModelObjectRepository modelObjectRepo,
            @Qualifier("modelMessageSourceAccessor") MessageSourceAccessor modelMessageSourceAccessor,
            PlatformTransactionManager transactionManager, IUriProvider uriProvider,
            ILabelProvider<IModelObject> modelObjectLabelProvider,
            ApplicationEventPublisher eventPublisher, IModelLinkChangeManager modelLinkChangeManager,
            IModelLockService modelLockService,
            @Value("${perseus.model-publish-attempts:10}") int modelPublishAttempts
    ) {
        this.representationComparator = Objects.requireNonNull(representationComparator);
        this.perseusFactory = Objects.requireNonNull(perseusFactory);
        this.clock = Objects.requireNonNull(clock);
        this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
        this.mmRegistry = Objects.requireNonNull(mmRegistry);
        this.mcRegistry = Objects.requireNonNull(mcRegistry);
        this.imageRepo = Objects.requireNonNull(imageRepo);
        this.modelRepo = Objects.requireNonNull(modelRepo);
        this.modelObjectRepo = Objects.requireNonNull(modelObjectRepo);
        this.modelMessageSourceAccessor = Objects.requireNonNull(modelMessageSourceAccessor);
        this.transactionManager = Objects.requireNonNull(transactionManager);
        this.uriProvider = Objects.requireNonNull(uriProvider);
        this.modelObjectLabelProvider = Objects.requireNonNull(modelObjectLabelProvider);
        this.eventPublisher = Objects.requireNonNull(eventPublisher);
        this.modelLinkChangeManager = Objects.requireNonNull(modelLinkChangeManager);
        this.modelLockService = Objects.requireNonNull(modelLockService);
        this.modelPublishAttempts = modelPublishAttempts;
    }


    /**
     * Tries to take the model lock up to modelPublishAttempts times and returns the payload
     * produced under the lock. A TimeoutException counts as one failed attempt and the loop goes
     * round again with no pause. An InterruptedException ends the loop at once. Every other exit
     * returns the payload preset to ERROR.
     */
    @Override
    @Transactional
    public PublishModelPayload save(ModelSaveInput input) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("START Save model %s on behalf of %s", input.id(), input.accountId()));
        }

        // The lock key is the model uid carried inside the update DTO, not input.id(), which is
        // the request UUID that only tags the result.
        final long modelId = input.modelUpdate().getModelDTO().getId();
        final PublishModelPayload payload = new PublishModelPayload();
        // Preset to ERROR so that the interrupted path and the exhausted-retries path both report
        // failure without further setup.
        payload.setOutcome(JobOutcome.ERROR);

        int attempt = 0;
        // The post-increment makes the body see attempt values 1 through N. With the default of
        // 10, the test passes for attempt 0 to 9 and the logged numbers run from 1 to 10.
        while (attempt++ < this.modelPublishAttempts) {
            try {
                // Attention on doit ici définir un besoin en dehors de la lib. Rapport particulier au retour du lockAndRun ouvert sur l'objet IPayload
                var result = this.modelLockService.lockAndRun(modelId, input, this::saveOnLockedModel);
                if (result instanceof PublishModelPayloadAdapter adapter) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("END Save model %s on behalf of %s", input.id(), input.accountId()));
                    }
                    return adapter.payload();
                }
            } catch (TimeoutException e) {
                // Quick attempt to handle concurrency failure
                final String msg = String.format("%s - Save model %s - Attempt %d failed to lock the model.", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), attempt);
                // The caller name is read from the Spring security context, so these log lines
                // expect an authentication to be present on the thread.
                LOG.warn(msg);
            } catch (InterruptedException e) {
                final String msg = String.format("%s - Save model %s - Attempt %d interrupted.", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), attempt);
                LOG.warn(msg);
                // Only this path copies the log text into the payload; the outcome stays at the
                // preset ERROR.
                payload.setMessage(msg);
                return payload;
            }
        }

        final String msg = String.format("%s - Save model %s - All attempts have failed, the publication has been canceled because the model is locked.", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), attempt);
        // After the last attempt, the payload goes back with outcome ERROR and no message; the
        // text reaches only the error log.
        LOG.error(msg);

        return payload;
    }

    /**
     * Runs while the model lock is held. It builds the outcome message, runs the delete or update
     * operation in a new transaction, then evicts the cached forest. If the operation throws, the
     * exception leaves this method before the eviction and the adapter are reached.
     */
    private PublishModelPayloadAdapter saveOnLockedModel(ModelSaveInput input) {
        final long modelId = input.modelUpdate().getModelDTO().getId();
        final ModelUpdateDTO modelUpdateDTO = input.modelUpdate();
        final String projectId = modelUpdateDTO.getProjectId();

        final TransactionTemplate transactionTemplate = new TransactionTemplate(this.transactionManager);
        // REQUIRES_NEW suspends any transaction already active on the thread, so the operation
        // commits or rolls back on its own before this method returns.
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        final PublishModelPayload payload = new PublishModelPayload();

        List<String> messages = new ArrayList<>();
        // The first switch adds a message only for DELETE and UPDATE; for any other kind the list
        // stays empty and the joined argument is an empty string.
        switch (modelUpdateDTO.getKind()) {
            case DELETE -> {
                messages.add(this.modelMessageSourceAccessor.getMessage("publication.deleted.model", new Object[]{modelUpdateDTO.getModelDTO().getName()}));
            }
            case UPDATE -> {
                messages.add(this.modelMessageSourceAccessor.getMessage("publication.updated.model", new Object[]{modelUpdateDTO.getModelDTO().getName()}));
            }
            default -> {
            }
        }
        // The joined text becomes the argument of publication.models.ok. A single UPDATE of a
        // model named Alpha gives one entry, so the argument is that entry's text with no "; "
        // separator.
        payload.setMessage(this.modelMessageSourceAccessor.getMessage("publication.models.ok", new Object[]{messages.stream().collect(Collectors.joining("; "))}));

        // The second switch decides the outcome. ADD and unknown kinds overwrite both the outcome
        // and the message set just above. DELETE and UPDATE keep that message and add uid, URL,
        // status and SUCCESS.
        switch (modelUpdateDTO.getKind()) {
            case ADD -> {
                payload.setOutcome(JobOutcome.ERROR);
                payload.setMessage("Unsupported update operation " + modelUpdateDTO.getKind());
            }
            case DELETE -> {
                // execute commits when the callback returns and rolls back if it throws an
                // unchecked exception; its return value is not used here.
                transactionTemplate.execute(new ModelDeleteOperation(input, this.mmRegistry, this.modelLinkChangeManager, this.modelMessageSourceAccessor, this.eventPublisher, this.clock, input.accountId(), this.perseusFactory, this.imageRepo, this.modelRepo, this.modelObjectRepo));

                payload.setUid(modelId);
                // The payload URL is the SOURCE URI of the model, built from the project id in the
                // update DTO and the model uid.
                payload.setUrl(this.uriProvider.getURI(new BasicModelID(projectId, modelId), IUriProvider.UriKind.SOURCE).toString());
                payload.setStatus("DELETED");
                payload.setOutcome(JobOutcome.SUCCESS);
            }
            case UPDATE -> {
                transactionTemplate.execute(new ModelUpdateOperation(input, this.mmRegistry, this.modelLinkChangeManager, this.modelMessageSourceAccessor, this.eventPublisher, this.clock, input.accountId(), this.perseusFactory, this.imageRepo, this.modelRepo, this.modelObjectRepo));

                payload.setUid(modelId);
                payload.setUrl(this.uriProvider.getURI(new BasicModelID(projectId, modelId), IUriProvider.UriKind.SOURCE).toString());
                payload.setStatus("UPDATED");
                payload.setOutcome(JobOutcome.SUCCESS);
            }
            default -> {
                payload.setOutcome(JobOutcome.ERROR);
                payload.setMessage("Unknown model update operation " + modelUpdateDTO.getKind());
            }
        }

        // The cached forest is evicted for every kind, ADD and unknown kinds included, so later
        // tree reads go back to the repository.
        this.modelsByID.remove(modelId);

        if (LOG.isDebugEnabled()) {
            LOG.debug("END   Save model on behalf of " + input.accountId());
        }
        // Tags the result with the request UUID so that lockAndRun can carry it as an IPayload.
        return new PublishModelPayloadAdapter(input.id(), payload);
    }

    /**
     * Carries a PublishModelPayload through lockAndRun's IPayload result; save spots it with
     * instanceof and takes the inner payload back out.
     */
    private static final class PublishModelPayloadAdapter implements IPayload {
        private final UUID id;

        private final PublishModelPayload payload;

        private PublishModelPayloadAdapter(UUID id, PublishModelPayload payload) {
            // Both parts are required; a null id or payload fails here, inside the locked call.
            this.id = Objects.requireNonNull(id);
            this.payload = Objects.requireNonNull(payload);
        }

        @Override
        public UUID id() {
            return this.id;
        }

        public PublishModelPayload payload() {
            return this.payload;
        }
    }

    /**
     * Requires an authenticated caller, then a WRITE access check on the target project, before
     * anything is stored. The new model gets its description from the create.model.description
     * message key.
     */
    @Override
    @PreAuthorize("isAuthenticated()")
    public CreateModelSuccessPayload create(CreateModelInput input) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("START create model");
        }

        this.projectAccessLevelService.checkAccessLevel(input.projectId(), "WRITE");

        IModel model = this.perseusFactory.newModel();
        model.setName(input.name());
        model.setDescription(this.modelMessageSourceAccessor.getMessage("create.model.description"));
        model.setProjectId(input.projectId());
        // The instance returned by save replaces the local one, and the uid and other fields in
        // the answer are read from it.
        model = this.modelRepo.save(model);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("END   create model"));
        }

        return new CreateModelSuccessPayload(input.id(), this.modelMessageSourceAccessor.getMessage("create.model.ok"), model.getName(), model.getDescription(), model.getProjectId(), model.getUid());
    }

    /**
     * Maps the project's models to DTOs in repository order. When loadRoots is set, one repository
     * call fetches root summaries for all of those model uids, and each root is attached to the
     * DTO of its model.
     */
    @Override
    public List<ModelDTO> getModels(String projectId, boolean loadRoots) {
        final List<IModel> models = this.modelRepo.findAllByProjectId(projectId);
        final List<ModelDTO> result = new ArrayList<>(models.size());
        models.stream().map(model -> {
            ModelDTO dto = new ModelDTO();
            dto.setId(model.getUid());
            dto.setName(model.getName());
            dto.setDescription(model.getDescription());
            dto.setIconHash(model.getIconHash());
            return dto;
        }).forEach(result::add);
        // The empty check skips the root query when the project has no models. toMap throws
        // IllegalStateException if two models share a uid.
        if (loadRoots && !models.isEmpty()) {
            final List<IModelObject> rootObjects = this.modelObjectRepo
                    .findRootSummariesByModelIds(result.stream().map(ModelDTO::getId).toList());
            final Map<Long, ModelDTO> modelsById = result.stream()
                    .collect(Collectors.toMap(ModelDTO::getId, Function.identity()));
            rootObjects.stream().forEach(root -> modelsById.get(root.getModelUid()).getRoots()
                    .add(this.rowToDTO(root)));
        }

        return result;
    }


    /**
     * Only ModelObjectNode values are returned. A forest entry of another node type, or an id the
     * forest cannot load, gives an empty Optional.
     */
    @Override
    public Optional<ModelObjectNode> getModelObject(long modelId, String modelObjectId) {
        return this.getModelForest(modelId)
                .get(modelObjectId)
                .filter(ModelObjectNode.class::isInstance)
                .map(ModelObjectNode.class::cast);
    }

    @Override
    public Stream<? extends ITreeNode> getChildren(long modelId, String modelObjectId) {
        // Both this method and getRoots hand the model's cached forest the work of producing the
        // stream.
        return this.getModelForest(modelId)
                .getChildren(modelObjectId);
    }

    @Override
    public Stream<? extends ITreeNode> getRoots(long modelId) {
        return this.getModelForest(modelId)
                .getRoots();
    }

    /**
     * Builds the forest on first use for a model. The three callbacks capture modelId, so every
     * object id the forest passes in is looked up inside that model only.
     */
    public Forest<String, ITreeNode> getModelForest(long modelId) {
        return this.modelsByID.computeIfAbsent(modelId, id -> {
            final Forest<String, ITreeNode> result = Forest.builder(String.class, ITreeNode.class)
                    .dataProvider(objectId -> this.loadModelObject(new ModelObjectID(modelId, objectId)))
                    .childrenProvider(objectId -> this.loadChildren(new ModelObjectID(modelId, objectId)))
                    .rootsSupplier(() -> this.loadRoots(modelId))
                    .build();
            return result;
        });
    }

    /**
     * Two repository reads per node: the row itself, then the metaclass uids of its children. A
     * missing row gives an empty Optional and skips the second read.
     */
    private Optional<ITreeNode> loadModelObject(ModelObjectID id) {
        return this.modelObjectRepo.findById(id).map(row -> this.rowToNode(row, this.getChildrenMetaclassIds(id)));
    }

    /**
     * Issues one repository query per row and keys the results by object uid; if two rows share a
     * uid, the later one's entry replaces the earlier.
     */
    private Map<String, Collection<Long>> getChildrenMetaclassIds(List<IModelObject> modelObjectRows) {
        Map<String, Collection<Long>> res = new HashMap<>();
        for (IModelObject mor : modelObjectRows) {
            res.put(mor.getUid(), this.getChildrenMetaclassIds(new ModelObjectID(mor.getModelUid(), mor.getUid())));
        }
        return res;
    }

    private Collection<Long> getChildrenMetaclassIds(ModelObjectID objectId) {
        return this.modelObjectRepo.loadChildrenMetaclassIds(objectId);
    }

    /**
     * An id with no row has no children. Otherwise the row's metaclass chooses between grouping by
     * representation type, for views, and the stored content order, for all other objects.
     */
    private List<ITreeNode> loadChildren(ModelObjectID modelObjectId) {
        final Optional<IModelObject> moOpt = this.modelObjectRepo.findById(modelObjectId);
        final List<ITreeNode> result;
        if (moOpt.isEmpty()) {
            result = Collections.emptyList();
        } else {
            final IModelObject moRow = moOpt.get();
            if (this.isView(moRow.getMetaclassUid())) {
                result = this.getViewChildrenFromMORow(modelObjectId, moRow);
            } else {
                result = this.getChildrenFromMORow(modelObjectId, moRow);
            }
        }
        return result;
    }

    /**
     * Builds a view's children. Representation descriptors that declare a type are grouped under
     * one RepresentationTypeNode per type; all other children stay as plain nodes. The type groups
     * come first, then the plain nodes.
     */
    private List<ITreeNode> getViewChildrenFromMORow(ModelObjectID objectId, IModelObject modelObject) {
        final List<IModelObject> children = this.modelObjectRepo.loadViewChildrenSummaries(objectId);

        Map<String, String> typesBydescriptors = new HashMap<>();
        for (IModelObject mor : children) {
            if (this.isRepresentationDescriptor(mor.getMetaclassUid()) && mor.getJsonProps() != null) {
                // If reading the props throws, the descriptor gets no entry and is later listed
                // among the plain nodes.
                try {
                    String representationType = String.valueOf(mor.getJsonProps().get("representationType"));
                    typesBydescriptors.put(mor.getUid(), representationType);
                } catch (Exception e) {
                }
            }
        }

        final Map<String, RepresentationTypeNode> typeNodes = new HashMap<>(typesBydescriptors.size());
        final List<ModelObjectNode> repDescNodes = new ArrayList<>();
        for (IModelObject repDesc : children) {
            // View children are built with an empty list of child metaclass uids, so no per-child
            // query is made for them here.
            final ModelObjectNode node = this.rowToNode(repDesc, Collections.emptyList());
            String representationType = typesBydescriptors.get(repDesc.getUid());

            // Example: descriptors typed diagram, diagram and table plus one untyped child give
            // two type nodes, holding two and one representations, followed by one plain node.
            if (representationType != null) {
                // the representation description is valid and has a type declared
                RepresentationTypeNode typeNode = typeNodes.computeIfAbsent(representationType,
                        key -> new RepresentationTypeNode(objectId, key, new ArrayList<>()));
                typeNode.getRepresentations().add(node);
            } else {
                // this descriptor is invalid or have no type, it goes directly to the tree
                repDescNodes.add(node);
            }
        }

        final List<RepresentationTypeNode> representationTypes = new ArrayList<>(typeNodes.values());
        // Each group's representations are sorted with the same comparator as the plain nodes, so
        // order is consistent inside and outside groups.
        for (ITreeNode tn : representationTypes) {
            if (tn instanceof RepresentationTypeNode) {
                ((RepresentationTypeNode) tn).getRepresentations().sort(this.representationComparator);
            }
        }
        representationTypes.sort(Comparator.naturalOrder());

        repDescNodes.sort(this.representationComparator);

        List<ITreeNode> result = new ArrayList<>();
        result.addAll(representationTypes);
        result.addAll(repDescNodes);
        return result;
    }

    /**
     * Builds an ordinary object's children. Their order comes from the id list stored under
     * perseusContent in the outgoing map, with the default:Object:perseusContent key tried next.
     * The representations the object owns are appended after them.
     */
    private List<ITreeNode> getChildrenFromMORow(ModelObjectID objectId, IModelObject moRow) {

        // A row with no outgoing map behaves as one with no content list, so its children get
        // natural ordering.
        Map<?, ?> propsMap = Collections.emptyMap();
        if (moRow.getOutgoing() != null) {
            propsMap = moRow.getOutgoing();
        }

        List<String> orderedChildrenIds;
        if (propsMap.containsKey("perseusContent")) {
            orderedChildrenIds = (List<String>) propsMap.get("perseusContent");
        } else if (propsMap.containsKey("default:Object:perseusContent")) {
            orderedChildrenIds = (List<String>) propsMap.get("default:Object:perseusContent");
        } else {
            orderedChildrenIds = Collections.emptyList();
        }

        final List<IModelObject> children = this.modelObjectRepo.loadChildrenSummaries(objectId);

        // The LinkedHashMap removes duplicate uids. A repeated uid keeps the position of its first
        // row but the value of its last.
        Map<String, IModelObject> rowsByID = new LinkedHashMap<>();
        for (IModelObject mor : children) {
            rowsByID.put(mor.getUid(), mor);
        }

        // This costs one query per child to learn which metaclasses its own children use.
        final Map<String, Collection<Long>> childrenMetaclassIds = this.getChildrenMetaclassIds(children);

        final List<ITreeNode> result = new ArrayList<>(children.size());

        for (IModelObject mor : rowsByID.values()) {
            final Collection<Long> childrenTypeIds = Optional.ofNullable(childrenMetaclassIds.get(mor.getUid()))
                    .orElse(Collections.emptyList());

            result.add(this.rowToNode(mor, childrenTypeIds));
        }

        final List<IModelObject> representations = this.modelObjectRepo.getRepresentationsOwnedBy(objectId);
        // Owned representations are sorted on their own, with any null entries last, and always
        // follow the ordinary children whatever the content list says.
        final List<ModelObjectNode> repNodes = representations.stream().map(r -> this.rowToNode(r, List.of())).sorted(Comparator.nullsLast(Comparator.naturalOrder())).toList();

        if (orderedChildrenIds.isEmpty()) {
            result.sort(Comparator.naturalOrder());
        } else {
            // Respect order as defined in multivalued composition reference.
            result.sort(new Comparator<>() {
                @Override
                public int compare(ITreeNode o1, ITreeNode o2) {
                    if (o1 instanceof final ModelObjectNode n1 && o2 instanceof final ModelObjectNode n2) {
                        int o1Index = orderedChildrenIds.indexOf(n1.getId());
                        int o2Index = orderedChildrenIds.indexOf(n2.getId());
                        return Integer.compare(o1Index, o2Index);
                    }
                    return 0;
                }
            });
        }

        result.addAll(repNodes);
        return result;
    }

    /**
     * Loads a model's roots with the metaclass uids of their children, then orders them by the
     * rank of their metaclass name.
     */
    private List<ITreeNode> loadRoots(long modelId) {

        final List<IModelObject> children = this.modelObjectRepo.findRoots(modelId);
        final List<ITreeNode> result = new ArrayList<>(children.size());

        final Map<String, Collection<Long>> childrenMetaclassIds = this
                .getChildrenMetaclassIds(children);
        for (IModelObject mor : children) {
            final Collection<Long> childrenTypeIds = Optional
                    .ofNullable(childrenMetaclassIds.get(mor.getUid()))
                    .orElse(Collections.emptyList());
            result.add(this.rowToNode(mor, childrenTypeIds));
        }

        // Project and Library roots come first, Metadata roots come last
        result.sort((o1, o2) -> {
            if (o1 instanceof ModelObjectNode && o2 instanceof ModelObjectNode) {
                ModelObjectNode mor1 = (ModelObjectNode) o1;
                ModelObjectNode mor2 = (ModelObjectNode) o2;

                // Each comparison looks up both metaclasses. An unknown metaclass gets the empty
                // name, which ranks in the middle group.
                String l1 = this.mcRegistry.getMetaclassByUid(mor1.getMetaclassId())
                        .map(mc -> mc.getName()).orElse("");
                String l2 = this.mcRegistry.getMetaclassByUid(mor2.getMetaclassId())
                        .map(mc -> mc.getName()).orElse("");

                // Roots of equal rank compare as 0, and the stable sort keeps the order findRoots
                // returned for them.
                int compRes = 0;
                // For example, Project against Metadata gives -1, and Metadata against Library
                // gives 1. Two Project roots give 0.
                if (this.metaclassBefore(l1, l2)) {
                    compRes = -1;
                } else if (this.metaclassBefore(l2, l1)) {
                    compRes = 1;
                }
                return compRes;
            }

            return o1.compareTo(o2);
        });

        return result;
    }

    private boolean metaclassBefore(String l1, String l2) {
        // True when l1 ranks before l2: Project and Library first, Metadata last.
        return metaclassRank(l1) < metaclassRank(l2);
    }

    /**
     * Ranks are 0 for Project and Library, 2 for Metadata and 1 for any other name, the empty or
     * null name included. Example: Library ranks 0, Diagram 1 and Metadata 2.
     */
    private static int metaclassRank(String l) {
        if (PROJECT_MC_NAME.equals(l) || LIBRARY_MC_NAME.equals(l)) {
            return 0;
        }
        return METADATA_MC_NAME.equals(l) ? 2 : 1;
    }

    /**
     * The label comes from the label provider rather than the raw name, and the child metaclass
     * uids passed in are handed to the node as given.
     */
    private ModelObjectNode rowToNode(IModelObject mor, Collection<Long> childrenMetaclassUids) {
        final ModelObjectNode node = new ModelObjectNode(childrenMetaclassUids);
        node.setModelId(mor.getModelUid());
        node.setId(mor.getUid());
        node.setParentId(mor.getParentUid());
        node.setLabel(this.modelObjectLabelProvider.getName(mor));
        node.setMetaclassId(mor.getMetaclassUid());
        node.setIconHash(mor.getIconHash());
        return node;
    }

    /**
     * Builds a summary DTO with the raw name. The metaclass reference is set only when the
     * metaclass is registered, from its metamodel's hash and the metaclass name. The metamodel
     * itself must be registered, because get() throws NoSuchElementException on an empty lookup.
     */
    private ModelObjectDTO rowToDTO(IModelObject mo) {
        final ModelObjectDTO dto = new ModelObjectDTO();
        dto.setModelId(mo.getModelUid());
        dto.setUid(mo.getUid());
        dto.setParentUid(mo.getParentUid());
        dto.setName(mo.getName());
        this.mcRegistry.getMetaclassByUid(mo.getMetaclassUid()).ifPresent(metaclass ->
                {
                    final MetamodelDTO mmDTO = this.mmRegistry.getMetamodelByID(metaclass.getMetamodelUid()).get();
                    dto.setMetaclass(PName.of(mmDTO.getHash(), metaclass.getName()));
                }
        );
        return dto;
    }

    /**
     * An unregistered metaclass counts as not being a view; isRepresentationDescriptor below
     * follows the same rule.
     */
    private boolean isView(long metaclassUid) {
        return this.mcRegistry.getMetaclassByUid(metaclassUid)
                .map(this.mcRegistry::isView)
                .orElse(false);
    }

    private boolean isRepresentationDescriptor(long metaclassUid) {
        return this.mcRegistry.getMetaclassByUid(metaclassUid)
                .map(this.mcRegistry::isRepresentationDescriptor)
                .orElse(false);
    }

}
