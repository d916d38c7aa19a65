/*
 * Builds the incoming, current and outgoing link tree shown for one model object.
 * getSemanticBrowser loads the requested object's summary, replaces a representation descriptor
 * with its first representation child, and reads the object's SemanticBrowser extension through
 * the visitor getter. If the object is missing or reading fails, it returns an empty container.
 * computeSemanticBrowser collects every ObjectRef uid in the three node lists and loads their
 * summaries in a single repository call. It then fills each ObjectRef in place with name, type,
 * URL and icon, and passes the tree to SBNodeToTreeNodeVisitor with a predicate that accepts an
 * ObjectRef only when its uid was loaded.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.IModelObjectExtensionGetter;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.common.services.api.ILabelProvider;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.dto.links.AbstractSemanticBrowserNode;
import fr.brarivan.perseus.server.services.api.dto.links.ObjectRef;
import fr.brarivan.perseus.server.services.api.dto.links.SemanticBrowser;
import fr.brarivan.perseus.server.services.api.dto.meta.MetaclassRef;
import fr.brarivan.perseus.server.services.api.dto.model.ModelObjectRef;
import fr.brarivan.perseus.server.services.api.semanticbrowser.ISemanticBrowserService;
import fr.brarivan.perseus.server.services.api.semanticbrowser.SemanticBrowserContainer;
import fr.brarivan.perseus.server.services.api.semanticbrowser.SemanticBrowserInput;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class SemanticBrowserService implements ISemanticBrowserService {

    /**
     * Logger used to output messages.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SemanticBrowserService.class);

    /**
     * Used for the target lookup, for children of representation descriptors, and for the single
     * batch load of every linked object.
     */
    private final IModelObjectRepository modelObjectRepo;

    private final IMetamodelRegistry mmRegistry;

    private final IMetaclassRegistry mcRegistry;
    
    private final ILabelProvider<ModelObjectRef> modelObjectRefLabelProvider;
    private final IIconService iconService;
    
    private final IModelObjectExtensionGetter<SemanticBrowser> semanticBrowserGetter;
    
    /**
     * Stays null until unknownMetaclass() first runs; rowToRefDto reads it only through that
     * method.
     */
    private MetaclassRef unknownMetaclass;

    /**
     * Every dependency is checked non-null, so a missing bean fails here at construction rather
     * than on the first request.
     */
    public SemanticBrowserService(IModelObjectRepository modelObjectRepo, IMetamodelRegistry mmRegistry, IMetaclassRegistry mcRegistry, ILabelProvider<ModelObjectRef> modelObjectRefLabelProvider, IIconService iconService, IModelObjectExtensionGetter<SemanticBrowser> semanticBrowserGetter) {
        this.modelObjectRepo = Objects.requireNonNull(modelObjectRepo);
        this.mmRegistry = Objects.requireNonNull(mmRegistry);
        this.mcRegistry = Objects.requireNonNull(mcRegistry);
        this.modelObjectRefLabelProvider = Objects.requireNonNull(modelObjectRefLabelProvider);
        this.iconService = Objects.requireNonNull(iconService);
        this.semanticBrowserGetter = Objects.requireNonNull(semanticBrowserGetter);
    }
    
    @Override
    public SemanticBrowserContainer getSemanticBrowser(SemanticBrowserInput input) {
        // The guard skips building the formatted message when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("START Load model object semantic browser links for: %s", input));
        }

        SemanticBrowserContainer result;
        try {
            URI sbUri = new URI(String.format("perseus://semanticbrowser/%d#%s", input.modelId(), input.objectId()));

            List<IModelObject> modelObjects = this.modelObjectRepo.loadModelObjectSummariesByUids(input.modelId(), List.of(input.objectId()), true);
            // A null list and an empty list both count as not found. The warning reads the name of
            // the current authentication from the security context.
            if (modelObjects == null || modelObjects.isEmpty()) {
                LOG.warn(String.format("%s - Load semantic browser for input '%s' failed: Model with id '%d' not found.", SecurityContextHolder.getContext().getAuthentication().getName(), input, input.modelId()));
                return new SemanticBrowserContainer(sbUri.toString(), List.of(), List.of(), List.of());
            } else {
                IModelObject target = modelObjects.get(0);
                
                // A metaclass uid the registry does not know maps to false, so the object is
                // treated as an ordinary target.
                if (mcRegistry.getMetaclassByUid(target.getMetaclassUid()).map(mcRegistry::isRepresentationDescriptor).orElse(false)) {
                    // Replace the target by its first representation child
                    Optional<IModelObject> representation = modelObjectRepo.loadChildrenSummaries(new ModelObjectID(target.getModelUid(), target.getUid()))
                                    .stream()
                                    .filter(child -> mcRegistry.getMetaclassByUid(child.getMetaclassUid()).map(mcRegistry::isRepresentation).orElse(false))
                                    .findFirst();
                    // If no child is a representation, the descriptor stays the target. If
                    // reloading the child returns nothing, orElse also keeps the descriptor.
                    if (representation.isPresent()) {
                        target = modelObjectRepo.loadModelObjectSummariesByUids(representation.get().getModelUid(), List.of(representation.get().getUid()), true)
                                        .stream()
                                        .findFirst()
                                        .orElse(target);
                    }
                }
                Optional<SemanticBrowser> optSb;
                try {
                    // The getter visits the target and yields its SemanticBrowser extension, or
                    // empty when the target has none.
                    optSb = target.accept(this.semanticBrowserGetter);
                } catch (RuntimeException e) {
                    // The exception is logged with its stack trace, and the browser then falls back
                    // to empty.
                    LOG.error("{} - Error while reading semantic browser for object {}/{}", SecurityContextHolder.getContext().getAuthentication().getName(), input.modelId(), input.objectId(), e);
                    // A read failure ends in the same empty container as a target without a
                    // browser.
                    optSb = Optional.empty();
                }
                // The model id comes from the target; the object id is the input's, so the URI
                // matches sbUri even when the representation child was substituted.
                long modelId = target.getModelUid();
                String objectId = input.objectId();
                // An empty Optional gives a container with sbUri and three empty lists. Otherwise
                // the nodes are resolved and converted.
                result = optSb.map(sb -> this.computeSemanticBrowser(modelId, objectId, sb)).orElseGet(() -> new SemanticBrowserContainer(sbUri.toString(), List.of(), List.of(), List.of()));
            }
        } catch (URISyntaxException e) { // Cannot happen if modelId and objectId are valid.
            throw new IllegalArgumentException(e);
        }

        // This runs on every path except the not-found early return above, which leaves the method
        // before it.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Load model object semantic browser links for: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input));
        }

        return result;

    }

    /**
     * Null incoming, current or outgoing lists are treated as empty. All linked objects are
     * fetched in one repository query, and the nodes of sb are mutated in place before conversion.
     */
    public SemanticBrowserContainer computeSemanticBrowser(long modelId, String objectId, SemanticBrowser sb) {

        List<AbstractSemanticBrowserNode> incoming = Optional.ofNullable(sb.getIncoming()).orElse(List.of());
        List<AbstractSemanticBrowserNode> current = Optional.ofNullable(sb.getCurrent()).orElse(List.of());
        List<AbstractSemanticBrowserNode> outgoing = Optional.ofNullable(sb.getOutgoing()).orElse(List.of());

        // The LinkedHashSet removes duplicates and keeps first-seen order, so an object linked in
        // both incoming and outgoing is requested once. The initial capacity counts only top-level
        // nodes.
        Set<String> linkUids = new LinkedHashSet<>(incoming.size() + outgoing.size()+current.size());
        incoming.stream().forEach(node -> extractUids(node, linkUids));
        current.stream().forEach(node -> extractUids(node, linkUids));
        outgoing.stream().forEach(node -> extractUids(node, linkUids));
        List<IModelObject> dependencies = this.modelObjectRepo.loadModelObjectSummariesByUids(modelId, new ArrayList<>(linkUids), false);

        // Rows are keyed by uid; if the repository returned the same uid twice, the later row
        // wins.
        Map<String, IModelObject> rowsByID = new LinkedHashMap<>();
        for (IModelObject mo : dependencies) {
            rowsByID.put(mo.getUid(), mo);
        }
        // Indicates whether the target object still exists
        Map<String, ModelObjectRef> depsMap = new LinkedHashMap<>();

        rowsByID.entrySet().stream().forEach(e -> {
            // Each row is converted once, and the same ModelObjectRef instance is stored in the
            // map.
            ModelObjectRef ref = rowToRefDto(e.getValue());
            depsMap.put(e.getKey(), ref);
            depsMap.put(e.getValue().getUid(), ref);
        });

        // Enrichment runs after every summary is loaded, because each ObjectRef looks up its data
        // in depsMap.
        incoming.stream().forEach(node -> enrich(node, modelId, depsMap));
        current.stream().forEach(node -> enrich(node, modelId, depsMap));
        outgoing.stream().forEach(node -> enrich(node, modelId, depsMap));

        // The predicate is false only for ObjectRef nodes whose uid was not loaded. Every other
        // node kind passes.
        return SBNodeToTreeNodeVisitor.convert(modelId, objectId, sb, isValidNode(depsMap));
    }
    
    private Predicate<AbstractSemanticBrowserNode> isValidNode(Map<String, ModelObjectRef> depsMap) {
        return node -> this.isValidNode(depsMap, node);
    }
    
    private boolean isValidNode(Map<String, ModelObjectRef> depsMap, AbstractSemanticBrowserNode node) {
        // Only ObjectRef nodes are checked; group or label nodes are always valid.
        if (node instanceof ObjectRef ref) {
            return depsMap.containsKey(ref.getUid());
        }
        return true;
    }
    
    /**
     * Walks the tree depth first, recursing once per level. A null node or null children list
     * simply ends that branch.
     */
    private void extractUids(AbstractSemanticBrowserNode node, Set<String> uids) {
        if (node instanceof ObjectRef ref) {
            uids.add(ref.getUid());
        }
        if (node != null && node.getChildren() != null) {
            for (AbstractSemanticBrowserNode child : node.getChildren()) {
                extractUids(child, uids);
            }
        }
    }

    /**
     * Only ObjectRefs whose summary was loaded are filled; the others keep their fields. The
     * method recurses into children in either case.
     */
    private void enrich(AbstractSemanticBrowserNode node, long modelId, Map<String, ModelObjectRef> depsMap) {
        if (node instanceof ObjectRef ref) {
            ModelObjectRef mor = depsMap.get(ref.getUid());
            if (mor != null) {
                ref.setUid(mor.getUid());
                ref.setName(this.modelObjectRefLabelProvider.getName(mor));
                ref.setTypeName(mor.getMetaclassRef().getName());
                // For example, model 12 and uid "abc" give /model/12#abc.
                ref.setUrl(String.format("/model/%d#%s", modelId, mor.getUid()));
                // A representation descriptor takes its icon from its first child when that child
                // is a representation. This costs one extra children query per descriptor
                // reference.
                if (this.mcRegistry.getMetaclassByUid(mor.getMetaclassRef().getUid()).map(this.mcRegistry::isRepresentationDescriptor).orElse(false)) {
                    Optional<IModelObject> optChild = this.modelObjectRepo.loadChildrenSummaries(new ModelObjectID(modelId, mor.getUid())).stream().findFirst();
                    // A child whose metaclass is unknown maps to an empty type, which sends it to
                    // the fallback branch.
                    Optional<MetaclassDTO> optChildType = optChild.map(child -> this.mcRegistry.getMetaclassByUid(child.getMetaclassUid()).orElse(null));
                    if (optChild.isPresent() && optChildType.filter(this.mcRegistry::isRepresentation).isPresent()) {
                        ref.setIcon(iconService.getIconPath(optChild.get().getIconHash(), optChildType.get().getName()));
                    } else { // Best effort
                        ref.setIcon(iconService.getIconPath(mor.getIconHash(), mor.getMetaclassRef().getName()));
                    }
                } else {
                    ref.setIcon(iconService.getIconPath(mor.getIconHash(), mor.getMetaclassRef().getName()));
                }
            }
        }


        if (node != null && node.getChildren() != null) {
            for (AbstractSemanticBrowserNode child : node.getChildren()) {
                this.enrich(child, modelId, depsMap);
            }
        }
    }

    /**
     * A resolved metaclass becomes a MetaclassRef carrying its metamodel URI. An unresolved one
     * gets the shared placeholder. The orElse argument is evaluated on every call, so the
     * placeholder exists after the first row.
     */
    private ModelObjectRef rowToRefDto(IModelObject mo) {
        long mcUid = mo.getMetaclassUid();
        MetaclassRef mcRef = this.mcRegistry.getMetaclassByUid(mcUid).map(dto -> {
            Optional<MetamodelDTO> metamodel = mmRegistry.getMetamodelByID(dto.getMetamodelUid());
            return new MetaclassRef(dto.getUid(), dto.getName(), dto.getMetamodelUid(), metamodel.get().getUri());
        }).orElse(unknownMetaclass());
        return new ModelObjectRef(mo.getUid(), mo.getName(), mcRef, mo.getIconHash());
    }

    /** Lazily creates the placeholder used for metaclasses that cannot be resolved. */
    private MetaclassRef unknownMetaclass() {
        if (this.unknownMetaclass == null) {
            // The -1 ids and "Unknown" names mark a metaclass the registry could not resolve.
            this.unknownMetaclass = new MetaclassRef(-1L, "Unknown", -1L, "Unknown");
        }
        return unknownMetaclass;
    }

}
