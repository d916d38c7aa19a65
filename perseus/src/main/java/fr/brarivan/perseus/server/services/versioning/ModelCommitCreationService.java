/*
 * Turns model updates and link edits into commits on the versioning history that owns a branch.
 * commitModelUpdate builds a full (non-delta) commit from the converted model state plus the
 * external-resource snapshot. commitLinkDeltaIfNeeded loads the head link state of each touched
 * object and applies ADD, DELETE and UPDATE changes to those lists in memory. It then serializes
 * every object whose list really changed as a JSON "links" state and commits them as a delta, or
 * commits nothing when all changes were no-ops. A CommitMessageBuilder is fed by the link edit
 * helpers as they apply changes, and its text becomes the delta commit's message.
 */
package fr.brarivan.perseus.server.services.versioning;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.api.dto.versioning.Link;
import fr.brarivan.perseus.server.services.api.dto.versioning.LinksByType;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelCommitCreationService;
import fr.brarivan.perseus.server.services.api.model.versioning.LinkChange;
import fr.brarivan.perseus.server.services.api.model.versioning.ModelLinkChangesDescriptor;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.IResourceState;
import fr.brarivan.perseus.server.versioning.IVersioningFactory;
import fr.brarivan.perseus.server.versioning.api.CommitInput;
import fr.brarivan.perseus.server.versioning.api.FullResourceStateVO;
import fr.brarivan.perseus.server.versioning.api.ICommitCreationService;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;
import fr.brarivan.perseus.server.versioning.api.IResourceStateSearchService;
import fr.brarivan.perseus.server.versioning.api.IStateService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link IModelCommitCreationService}.
 */
@Service
public class ModelCommitCreationService implements IModelCommitCreationService {

    private final Logger log = LoggerFactory.getLogger(ModelCommitCreationService.class);

    private final ICommitCreationService commitCreationService;

    private final IHistorySearchService historySearchService;

    private final IResourceStateSearchService resourceStateSearchService;

    private final IVersioningFactory versioningFactory;

    private final IStateService stateService;

    private final IExtResourceRepository extResourceRepository;

    private final IModelObjectRepository modelObjectRepository;

    private final IMetamodelRegistry metamodelRegistry;

    private final IMetaclassRegistry metaclassRegistry;

    private final ICurrentAccountService currentAccountService;

    private final IModelObjectStateReader modelObjectStateReader;

    /**
     * Handed to ModelUpdateConverter when model updates are converted into resource states.
     */
    private MessageSourceAccessor modelMessageSourceAccessor;

    /**
     * Serializes the per-object LinksByType lists into the bytes stored as a "links" state.
     */
    private final ObjectMapper om = new ObjectMapper();

    public ModelCommitCreationService(ICommitCreationService commitCreationService, IHistorySearchService historySearchService, 
                                      IResourceStateSearchService resourceStateSearchService, IVersioningFactory versioningFactory, 
                                      IStateService stateService, IExtResourceRepository extResourceRepository, IModelObjectRepository modelObjectRepository,
                                      IMetaclassRegistry metaclassRegistry, IMetamodelRegistry metamodelRegistry,
                                      IModelObjectStateReader modelObjectStateReader,
                                      @Qualifier("modelMessageSourceAccessor") MessageSourceAccessor msgAccessor,
                                      ICurrentAccountService currentAccountService) {
        this.commitCreationService = Objects.requireNonNull(commitCreationService);
        this.historySearchService = Objects.requireNonNull(historySearchService);
        this.resourceStateSearchService = Objects.requireNonNull(resourceStateSearchService);
        this.versioningFactory = Objects.requireNonNull(versioningFactory);
        this.stateService = Objects.requireNonNull(stateService);
        this.extResourceRepository = Objects.requireNonNull(extResourceRepository);
        this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
        this.metaclassRegistry = Objects.requireNonNull(metaclassRegistry);
        this.metamodelRegistry = Objects.requireNonNull(metamodelRegistry);
        this.modelObjectStateReader = Objects.requireNonNull(modelObjectStateReader);
        this.modelMessageSourceAccessor = Objects.requireNonNull(msgAccessor);
        this.currentAccountService = Objects.requireNonNull(currentAccountService);
    }

    /**
     * Resolves the branch's history, which must belong to the update's project, then builds one
     * commit holding the converted model states followed by the external-resource states. The
     * result of the underlying commit creation is returned unchanged.
     */
    @Override
    public IResult<? extends ICommit> commitModelUpdate(ModelUpdateDTO modelUpdate, List<IMOExtResource> moExtResSnapshot, IBranch branch, ICause cause) {
        var accountId = this.currentAccountService.getCurrentAccountId();
     
        // A missing history and a history of another project both end in an
        // IllegalArgumentException, not in a Failure result.
        IHistory history = this.historySearchService.findHistory(branch.getHistoryId())
                                .filter(h -> modelUpdate.getProjectId().equals(h.getProjectId()))
                                .orElseThrow(() -> new IllegalArgumentException(String.format("The given branch '%s' (id='%s') is not in a History of the given project '%s'",
                                                                                              branch.getTitle(), branch.getId(), modelUpdate.getProjectId())));
        // Each call gets a fresh random commit id; delta false marks the commit as carrying
        // complete states rather than only changed resources.
        var commitInputBuilder = CommitInput.forId(UUID.randomUUID())
                .withCausedBy(cause)
                .withBranchId(branch.getId())
                .withDelta(false)
                .withCommitter(accountId);
        new ModelUpdateConverter(versioningFactory, metamodelRegistry, metaclassRegistry, modelUpdate, modelMessageSourceAccessor)
                .convert()
                .forEach(commitInputBuilder::withResourceState);
        // External resources are converted against the model id, so their states are tied to the
        // same model as the converted update.
        new MOExtResConverter(versioningFactory, extResourceRepository, modelUpdate.getModelDTO().getId(), moExtResSnapshot)
                .convert()
                .forEach(commitInputBuilder::withResourceState);
        return this.commitCreationService.commit(history, commitInputBuilder.withMessage(modelUpdate.getCommitMessage())
                                                                            .build());
    }

    /**
     * Returns Success with an empty Optional when no object ends up changed, and Success with the
     * commit otherwise. Returns Failure when head states cannot be read, an UPDATE targets a
     * missing link, a change kind is unknown, JSON serialization fails or the commit itself fails.
     * A mismatched branch throws IllegalArgumentException as in commitModelUpdate.
     */
    @Override
    public IResult<Optional<? extends ICommit>> commitLinkDeltaIfNeeded(ModelLinkChangesDescriptor descriptor, IBranch branch, ICause cause) {
        var accountId = this.currentAccountService.getCurrentAccountId();
        
        var history = this.historySearchService.findHistory(branch.getHistoryId())
                .filter(h -> descriptor.projectId().equals(h.getProjectId()))
                .orElseThrow(() -> new IllegalArgumentException(String.format("The given branch '%s' (id='%s') is not in a History of the given project '%s'",
                        branch.getTitle(), branch.getId(), descriptor.projectId())));

        // Delta true: only the link states of objects that actually changed are added below.
        var commitInputBuilder = CommitInput.forId(UUID.randomUUID())
                .withCausedBy(cause)
                .withBranchId(branch.getId())
                .withDelta(true)
                .withCommitter(accountId);
        
        // The builder gathers one message line per applied change; the link edit helpers feed it
        // while they mutate the lists.
        var msgBuilder = new CommitMessageBuilder(descriptor.modelId(), this.modelObjectRepository, this.metaclassRegistry);
       
        // Head link lists are loaded once for all touched objects before any change is applied, so
        // every change of an object edits the same in-memory list.
        var objectLinksResult = this.loadLinksHeadState(branch, descriptor);
        if (objectLinksResult instanceof Failure<?> fail) {
            return new Failure<>(fail.message());
        }
        // Any result that is not a Failure is read as a Success carrying the map from object id to
        // its link lists.
        var allObjectLinks = ((Success<Map<String, List<LinksByType>>>) objectLinksResult).data();
        
        for (var entry: descriptor.changesByObjectId().entrySet()) {
            var objectId = entry.getKey();
            var uri = descriptor.getVersioningResourceUri(objectId);
            
            // An object with no readable head state starts from an empty list, so ADD creates its
            // first type entry while DELETE and UPDATE find nothing to act on.
            List<LinksByType> objectLinks = Optional.ofNullable(allObjectLinks.get(objectId)).orElseGet(ArrayList::new);
            // Stays false when every change of this object is a no-op, for example adding a link
            // that already exists with the same title, so no new state is written for it.
            boolean hasActualChange = false;
            for (var linkChange: entry.getValue()) {
                
                String linkTypeUri = linkChange.linkTypeUri().toString();
                switch(linkChange.kind()) {
                case ADD -> {
                    if (addLink(objectId, objectLinks, linkChange, linkTypeUri, msgBuilder)) {
                        hasActualChange = true;
                    }  
                }
                case DELETE -> {
                    if (deleteLink(objectId, objectLinks, linkChange, linkTypeUri, msgBuilder)) {
                        hasActualChange = true;
                    }
                }
                // Unlike DELETE, an UPDATE of a missing link aborts the whole call before anything
                // is committed, even if earlier objects already had real changes.
                case UPDATE -> {
                    if (updateLink(objectId, objectLinks, linkChange, linkTypeUri, msgBuilder)) {
                        hasActualChange = true;
                    } else {
                        log.error("Request to update OSLC link {} to {} that does not exist on object State {}, commit will not be performed.",
                                linkTypeUri, linkChange.resourceUri(), uri);
                        return new Failure<>(String.format("UPDATE OSLC link failed: OSLC link %s to %s does not exist on object '%s' of model %d.",
                                linkTypeUri, linkChange.resourceUri(), objectId, descriptor.modelId()));
                    }
                }
                default -> {
                    return new Failure<>("Unknown Link Change kind: "+linkChange.kind());
                }
                }
            }
            // Only changed objects contribute a resource state; untouched ones keep their head
            // state in the delta commit.
            if (hasActualChange) {
                // Sorting the type entries by type URI makes the JSON independent of the order in
                // which types were added; the resources inside each type keep their list order.
                objectLinks.sort((l1, l2) -> l1.getTypeUri().compareTo(l2.getTypeUri()));
                byte[] bytes;
                try {
                    bytes = om.writeValueAsBytes(objectLinks);
                } catch (JsonProcessingException e) {
                    return new Failure<Optional<? extends ICommit>>("Could not serialize given links as JSON: "+e.getMessage());
                }
                // The "links" kind tags the bytes as a link list and not as model object content.
                var state = this.versioningFactory.newState(bytes, "links");
                var currentObjectLinksStateVO =  new FullResourceStateVO(uri, state);
                commitInputBuilder.withResourceState(currentObjectLinksStateVO);
            }
        }
        // The message is set before checking for states; when nothing changed it would read
        // "Empty", but that commit is then not created.
        commitInputBuilder.withMessage(msgBuilder.toString());
        var commitInput = commitInputBuilder.build();
        // No resource states means every change was a no-op, so no commit is requested.
        if (!commitInput.getResourceStates().isEmpty()) {
            var commitRes = this.commitCreationService.commit(history, commitInput);
            if (commitRes instanceof Failure<?> fail) {
                return new Failure<>(fail.message());
            }
            return new Success<>(Optional.of(((Success<? extends ICommit>) commitRes).data()));
        } else {
            // Nothing to commit, all changes are no-ops
            return new Success<>(Optional.empty());
        }
        
    }
    
    /**
     * Reads the head link lists of every object named in the descriptor and keys them by object
     * id. The descriptor's versioning URI of each object is mapped back to its id so the URI-keyed
     * head states can be matched to objects.
     */
    private IResult<Map<String, List<LinksByType>>> loadLinksHeadState(IBranch branch, ModelLinkChangesDescriptor descriptor) {
        // Find the current state of the object links, read as POJOs
        Map<String, String> objectIdsByURI = descriptor.changesByObjectId()
                .keySet()
                .stream()
                .collect(Collectors.toMap(descriptor::getVersioningResourceUri, Function.identity()));
        
        // Head states without a state hash are dropped, so those objects are absent from the
        // result and the caller treats them as having no links.
        List<? extends IResourceState> resourceStates = this.resourceStateSearchService
                .findHeadResourceStates(branch, objectIdsByURI.keySet())
                .stream()
                .filter(rs -> rs.getStateHash().isPresent())
                .toList();
      
        
        // All state contents are fetched in one call by hash, then looked up per resource state
        // below.
        var statesByHash = this.stateService.findStates(resourceStates.stream()
                        .map(rs -> rs.getStateHash().get())
                        .toList());

        // A RuntimeException raised while reading or collecting the link states becomes a Failure
        // carrying the exception message instead of propagating.
        try {
            Map<String, List<LinksByType>> result = resourceStates
                    .stream()
                    .collect(Collectors.toMap(rs -> objectIdsByURI .get(rs.getUri()),
                        rs -> modelObjectStateReader.readLinksState(statesByHash.get(rs.getStateHash().get()))));

            return new Success<>(result);
        } catch (RuntimeException e ) {
            return new Failure<>(e.getMessage());
        }
    }

    /**
     * Adds the link under its type, creating the type entry if needed, and returns true when
     * a new target resource was added. If the target already exists with another title, the title
     * is updated and recorded in the message, and true is returned as well.
     */
    private boolean addLink(String objectId, List<LinksByType> objectLinks, LinkChange linkChange, String linkTypeUri, CommitMessageBuilder msgBuilder) {
        var link = new Link();
        link.setResource(linkChange.resourceUri());
        link.setTitle(linkChange.title());
        
        // Only the first entry with the matching type URI is used; when none exists, a new empty
        // entry is appended to the caller's list, which is what gets serialized later.
        LinksByType toUpdate = objectLinks.stream()
                .filter(lbt -> linkTypeUri.equals(lbt.getTypeUri()))
                .findFirst()
                .orElseGet(() -> {
                    LinksByType lbt = new LinksByType();
                    lbt.setTypeUri(linkTypeUri);
                    lbt.setResources(new ArrayList<>());
                    objectLinks.add(lbt);
                    return lbt;
                });
        
        boolean added = false;
        // Links are matched on the target resource URI only; the title is compared separately.
        Optional<Link> optLink = toUpdate.getResources()
                .stream()
                .filter(l -> linkChange.resourceUri().equals(l.getResource()))
                .findFirst();
        if (optLink.isEmpty()) {  
            toUpdate.getResources().add(link);
            msgBuilder.addLink(objectId, linkChange);
            added = true;
        } else {
            // The link already exists: update its title if it changed
            Link current = optLink.get();
            // Objects.equals also covers null titles. Example: existing title "A", requested title
            // "B" sets "B", records an update line (counted as an update, not an add) and returns
            // true.
            if (!Objects.equals(current.getTitle(), linkChange.title())) {
                current.setTitle(linkChange.title());
                msgBuilder.updateLink(objectId, linkChange);
                added = true;
            }
        }
        
        // Returns false only for an exact duplicate, and logs it as ignored.
        if (!added) {
            // The guard skips the String.format call when info logging is off.
            if (this.log.isInfoEnabled()) {
                this.log.info(String.format("Request to add OSLC link %s to %s that already exists on State of object '%s' will be ignored.",
                        linkTypeUri, linkChange.resourceUri(),  objectId));
            }
        }
        return added;
    }

    /**
     * Sets the new title on the first link with the same resource URI, in the first entry with the
     * same type URI, and returns true. The title is written and recorded even when it equals the
     * current one, so a repeated UPDATE still produces a new state. Returns false when the type or
     * the resource is absent, which the caller turns into a Failure.
     */
    private boolean updateLink(String objectId, List<LinksByType> objectLinks, LinkChange linkChange, String linkTypeUri, CommitMessageBuilder msgBuilder) {
        boolean updated = false;
        check_prop: for (var linksByType: objectLinks) {
            if (linkTypeUri.equals(linksByType.getTypeUri())) {
                for (var link: linksByType.getResources()) {
                    if (linkChange.resourceUri().equals(link.getResource())) {

                        link.setTitle(linkChange.title());
                        msgBuilder.updateLink(objectId, linkChange);
                        updated = true;
                        // The labelled break leaves both loops at once, so a later entry of the
                        // same type is never searched.
                        break check_prop;
                    }
                }
                // Only the first entry of the link type is considered
                break check_prop;
            }
        }
        return updated;
    }

    /**
     * Removes the first link to the change's resource URI inside the first entry of the matching
     * type and returns true; otherwise it logs the request and returns false, which the caller
     * treats as a no-op. A type entry whose last link is removed stays in the list with no
     * resources and is serialized that way.
     */
    private boolean deleteLink(String objectId, List<LinksByType> objectLinks, LinkChange linkChange, String linkTypeUri, CommitMessageBuilder msgBuilder) {
        boolean removed = false;
        check_prop: for (var linksByType: objectLinks) {
            if (linkTypeUri.equals(linksByType.getTypeUri())) {
                var iter = linksByType.getResources().iterator();
                while (iter.hasNext()) {
                    var link = iter.next();
                    if (linkChange.resourceUri().equals(link.getResource())) {
                        // Removing through the iterator keeps the list traversal valid while
                        // deleting during iteration.
                        iter.remove();
                        msgBuilder.deleteLink(objectId, linkChange);
                        removed = true;
                        break check_prop;
                    }
                }
                // Only the first entry of the link type is considered
                break check_prop;
            }
        }
        if (!removed) {
            if (this.log.isInfoEnabled()) {
                this.log.info("Request to remove OSLC link {} to {} that does not exist on State of object '{}' will be ignored.",
                        linkTypeUri, linkChange.resourceUri(), objectId);
            }
        }
        return removed;
    }
    
    /**
     * Collects one text line per applied link change, grouped by object, and counts adds, updates
     * and deletes. toString renders a summary line from the counts, a blank line, then one block
     * per object in object id order; with no recorded change it yields "Empty".
     */
    public static class CommitMessageBuilder {
        
        private final long modelId;
        private final IModelObjectRepository modelObjectRepository;
        private final IMetaclassRegistry metaclassRegistry;
        /**
         * A TreeMap keeps object blocks ordered by object id string, so the message does not
         * depend on the order changes were applied.
         */
        private final TreeMap<String, ObjectLinkChanges> changesByObjectId = new TreeMap<>();
        // Add, Update, Delete Links
        private final int[] counts = { 0, 0, 0 };
        
        public CommitMessageBuilder(long modelId, IModelObjectRepository modelObjectRepository, IMetaclassRegistry metaclassRegistry) {
            this.modelId = Objects.requireNonNull(modelId);
            this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
            this.metaclassRegistry = Objects.requireNonNull(metaclassRegistry);
        }
        
        /**
         * computeIfAbsent looks up the object's label only on the first change recorded for that
         * object; later changes reuse it.
         */
        public void addLink(String objectId, LinkChange change) {
            this.changesByObjectId
                    .computeIfAbsent(objectId, this::createObjectLinkChanges)
                    .add(
                    String.format("Add link '%s' to '%s' at %s", shortLinkType(change),
                            change.title(), change.resourceUri() )
                    );
            this.counts[0]++;
        }
        
        public void updateLink(String objectId, LinkChange change) {
            this.changesByObjectId
                    .computeIfAbsent(objectId, this::createObjectLinkChanges)
                    .add(
                    String.format("Update link '%s' to '%s' at %s", shortLinkType(change),
                            change.title(), change.resourceUri() )
                    );
            this.counts[1]++;
        }
        
        public void deleteLink(String objectId, LinkChange change) {
            this.changesByObjectId
                    .computeIfAbsent(objectId, this::createObjectLinkChanges)
                    .add(
                    String.format("Delete link '%s' to '%s' at %s", shortLinkType(change),
                            change.title(), change.resourceUri() )
                    );
            this.counts[2]++;
        }
        
        /**
         * Builds the block header as "<metaclass name> '<object name>'". A missing metaclass gives
         * "Unknown Object" as the metaclass part, a null object name falls back to the object id,
         * and an object absent from the repository gives "Unknown Object '<id>'". Example:
         * metaclass "Requirement", object named "R1" gives "Requirement 'R1'".
         */
        private ObjectLinkChanges createObjectLinkChanges(String objectId) {
            Optional<IModelObject> optModelObject = this.modelObjectRepository.findById(new ModelObjectID(modelId, objectId));
            String label = optModelObject.map(mo -> {
                String mcName = this.metaclassRegistry.getMetaclassByUid(mo.getMetaclassUid())
                        .map(mc -> mc.getName())
                        .orElse("Unknown Object");
                String objName = Optional.ofNullable(mo.getName())
                        .orElse(objectId);
                return String.format("%s '%s'", mcName, objName);
            }).orElseGet(() -> String.format("Unknown Object '%s'", objectId));
            return new ObjectLinkChanges(label);
        }
        /**
         * Picks the fragment of the link type URI when present, otherwise the last segment of its
         * path, otherwise the whole URI string. Examples: fragment "implements" gives
         * "implements"; path "/ns/links/implements" without fragment gives "implements". The path
         * branch is evaluated eagerly as the argument of orElse even when a fragment exists.
         */
        private String shortLinkType(LinkChange change) {
            URI linkTypeUri = change.linkTypeUri();
            String shortLinkType = Optional.ofNullable(linkTypeUri.getFragment())
                    .orElse(Optional.ofNullable(linkTypeUri.getPath())
                            .map(path -> {
                                String[] split = path.split("/");
                                return split[split.length - 1];
                            }).orElse(linkTypeUri.toString()));
            return shortLinkType;
        }
        
        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            int adds = this.counts[0];
            int updates = this.counts[1];
            int deletes = this.counts[2];
            int total = adds+updates+deletes;
            // Example: 2 adds, 0 updates and 1 delete give "Add 2, delete 1 links"; the first
            // non-zero kind is capitalised and later ones are joined with ", ".
            if (total > 0) {
                boolean started = false;
                if (adds > 0) {
                    b.append("Add ").append(adds);
                    started = true;
                }
                if (updates > 0) {
                    if (started) {
                        b.append(", update ").append(updates);
                    } else {
                        b.append("Update ").append(updates);
                        started = true;
                    }
                }
                if (deletes > 0) {
                    if (started) {
                        b.append(", delete ").append(deletes);
                    } else {
                        b.append("Delete ").append(deletes);
                        started = true;
                    }
                }
                b.append(" link");
                // The plural follows the total, so one change of any kind yields "... 1 link".
                if (total > 1) {
                    // Plural
                    b.append("s");
                }
                // The blank line separates the summary from the per-object blocks, each of which
                // ends with its own newline.
                b.append("\n\n");
                changesByObjectId.values().forEach(olc -> b.append(olc));
            } else {
                b.append("Empty");
            }
            return b.toString();
        }
        
        /**
         * Holds one object's header label and its change lines, rendered as "label:" followed by
         * one " - change" line per entry.
         */
        private static final class ObjectLinkChanges {
            private final String objectLabel;
            private final List<String> changes = new ArrayList<>();
            
            private ObjectLinkChanges(String objectLabel) {
                this.objectLabel = objectLabel;
            }
            
            private void add(String change) {
                this.changes.add(change);
            }
            
            @Override
            public String toString() {
                StringBuilder b = new StringBuilder();
                b.append(objectLabel).append(":\n");
                changes.stream().forEach(change -> b.append(" - ").append(change).append("\n"));
                return b.toString();
            }
        }
    }
    
    
}
