/*
 * Builds the read-only explorer tree description and supplies the callbacks the tree calls for
 * each item. Root items depend on the editing context: a project context lists the project's
 * models, and a commit context lists the commit's model snapshots, both sorted by name. The
 * identity and label services supply each item's id, kind, label and icons. hasChildren decides
 * whether an item can expand without loading its contents, and it applies the supplied metaclass
 * filters so that an item whose children would all be filtered out is not shown as expandable.
 * getChildren loads contents only for items listed in the "expanded" variable.
 */
package fr.brarivan.perseus.server.app.services;

import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.app.data.CommitEditingContext;
import fr.brarivan.perseus.server.app.data.ProjectEditingContext;
import fr.brarivan.perseus.server.common.LabelUtil;
import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.oslc.globalconf.api.IGlobalConfService;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.api.IModelService;
import fr.brarivan.perseus.server.services.api.dto.model.ModelObjectNode;
import fr.brarivan.perseus.server.services.api.dto.model.RepresentationInModelObjectNode;
import fr.brarivan.perseus.server.services.api.dto.model.RepresentationTypeNode;
import fr.brarivan.perseus.server.services.api.dto.versioning.MetaclassQNameFilter;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshotNode;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelSnapshotNode;
import fr.brarivan.perseus.server.usersettings.services.api.IMetaclassFilter;
import fr.brarivan.perseus.server.util.MetaclassPredicates;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.sirius.components.core.api.IContentService;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IEditingContextRepresentationDescriptionProvider;
import org.eclipse.sirius.components.core.api.IIdentityService;
import org.eclipse.sirius.components.core.api.ILabelService;
import org.eclipse.sirius.components.core.api.labels.StyledString;
import org.eclipse.sirius.components.representations.Failure;
import org.eclipse.sirius.components.representations.GetOrCreateRandomIdProvider;
import org.eclipse.sirius.components.representations.IRepresentationDescription;
import org.eclipse.sirius.components.representations.VariableManager;
import org.eclipse.sirius.components.trees.description.TreeDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;

@Service
public class PerseusExplorerDescriptionProvider implements IEditingContextRepresentationDescriptionProvider {

	/**
	 * The drop handler, metadata provider and tree path provider compare against this id to
	 * recognise the explorer tree.
	 */
	public static final String DESCRIPTION_ID = "perseus_explorer_tree_description";
	private static final Logger LOGGER = LoggerFactory.getLogger(PerseusExplorerDescriptionProvider.class);
	private final IIdentityService identityService;

	private final ILabelService labelService;

	private final IContentService contentService;

	private final IModelService modelService;

	private final IModelObjectRepository modelObjectRepo;

	private final MessageSourceAccessor modelAppMessageSourceAccessor;

	/**
	 * These suppliers are called on every hasChildren call, so each call uses the filter current
	 * at that moment rather than one captured at construction.
	 */
	private final Supplier<IMetaclassFilter> metaclassFilterSupplier;
	private final Supplier<MetaclassQNameFilter> metaclassQNameFilterSupplier;

	private final IGlobalConfService globalConfService;

	public PerseusExplorerDescriptionProvider(IIdentityService identityService, ILabelService labelService,
			IContentService contentService, IModelService modelService,
			IModelObjectRepository modelObjectRepo, @Qualifier("modelAppMessageSourceAccessor") MessageSourceAccessor msgAccessor,
			Supplier<IMetaclassFilter> metaclassFilterSupplier,
			Supplier<MetaclassQNameFilter> metaclassQNameFilterSupplier, IGlobalConfService globalConfService) {

		this.identityService = Objects.requireNonNull(identityService);
		this.labelService = Objects.requireNonNull(labelService);
		this.contentService = Objects.requireNonNull(contentService);
		this.modelService = Objects.requireNonNull(modelService);
		this.modelObjectRepo = Objects.requireNonNull(modelObjectRepo);
		this.modelAppMessageSourceAccessor = Objects.requireNonNull(msgAccessor);
		this.metaclassFilterSupplier = Objects.requireNonNull(metaclassFilterSupplier);
		this.metaclassQNameFilterSupplier = Objects.requireNonNull(metaclassQNameFilterSupplier);
		this.globalConfService = Objects.requireNonNull(globalConfService);
	}

	public TreeDescription getExplorerDescription(IEditingContext editingContext) {

		Predicate<VariableManager> canCreatePredicate = variableManager -> variableManager
		        .get("treeDescriptionId", String.class).map(treeId -> treeId.startsWith("explorer://")).orElse(false);

		// The target object id is the editing context id, or null when there is none. Items cannot
		// be edited, deleted or renamed, and the delete and rename handlers answer with a Failure
		// that has an empty message.
		return TreeDescription.newTreeDescription(DESCRIPTION_ID).label(modelAppMessageSourceAccessor.getMessage("explorer.view.label")).idProvider(new GetOrCreateRandomIdProvider())
				.treeItemIdProvider(this::getTreeItemId).kindProvider(this::getKind).labelProvider(this::getLabel)
				.targetObjectIdProvider(variableManager -> variableManager.get(IEditingContext.EDITING_CONTEXT,
						IEditingContext.class).map(IEditingContext::getId).orElse(null))
				.parentObjectProvider(variableManager -> null)
				.treeItemIconURLsProvider(this::getIconURL)
				.editableProvider(variableManager -> false)
				.deletableProvider(variableManager -> false)
				.selectableProvider(this::isSelectable)
				.elementsProvider(this::getElements).hasChildrenProvider(this::hasChildren)
				.childrenProvider(this::getChildren).canCreatePredicate(canCreatePredicate).deleteHandler(variableManager -> new Failure("")).renameHandler((variableManager, newLabel) -> new Failure(""))
				.treeItemObjectProvider(variableManager -> null)
				.treeItemLabelProvider(this::getLabel)
				.iconURLsProvider(variableManager -> List.of())
				.build();
	}

	private String getTreeItemId(VariableManager variableManager) {
		Object self = variableManager.getVariables().get(VariableManager.SELF);
		return this.identityService.getId(self);
	}

	private String getKind(VariableManager variableManager) {
		Object self = variableManager.getVariables().get(VariableManager.SELF);
		return this.identityService.getKind(self);
	}

	private StyledString getLabel(VariableManager variableManager) {
		Object self = variableManager.getVariables().get(VariableManager.SELF);
		// The label is truncated before the configuration suffix is added, so the suffix is never
		// cut. For example, a model "Engine" with an assigned configuration titled "Baseline"
		// shows as "Engine [Baseline]".
		String label = LabelUtil.getTruncatedLabel(labelService.getStyledLabel(self).toString());
		if(self instanceof ModelDTO model) {
			Optional<IExtConfiguration> optConfig = globalConfService.getModelAssignedGlobalConf(model.getId());
			if(optConfig.isPresent())
				label += String.format(" [%s]", optConfig.get().getTitle());
		}
		return StyledString.of(label);
	}

	private boolean isSelectable(VariableManager variableManager) {
		Object self = variableManager.getVariables().get(VariableManager.SELF);
		// Representation type nodes only group representations, so they are the one kind of item
		// that cannot be selected.
		return !(self instanceof RepresentationTypeNode);
	}

	private List<String> getIconURL(VariableManager variableManager) {
		Object self = variableManager.getVariables().get(VariableManager.SELF);
		return this.labelService.getImagePaths(self);
	}

	private List<? extends Object> getElements(VariableManager variableManager) {
		Optional<Object> optionalEditingContext = Optional.of(variableManager.getVariables().get(IEditingContext.EDITING_CONTEXT));
		return optionalEditingContext.map(editingContext -> {
					if (editingContext instanceof ProjectEditingContext pec) {
						List<ModelDTO> modelDTOs = modelService.getModels(pec.getProjectId(), false);
						// String.valueOf turns a null name into "null", so a model without a name
						// is sorted among the others instead of throwing.
						modelDTOs.sort((m1, m2) -> String.valueOf(m1.getName()).compareTo(String.valueOf(m2.getName())));
						return modelDTOs;
					} else if (editingContext instanceof CommitEditingContext cec) {
						// The map's values are copied into a new list because the values view
						// cannot be sorted in place.
						List<ModelSnapshotNode> modelSnapshotNodes = new ArrayList<>(cec.getModels().values());
						modelSnapshotNodes.sort((m1, m2) -> String.valueOf(m1.snapshot().intrinsic().getName()).compareTo(String.valueOf(m2.snapshot().intrinsic().getName())));
						return modelSnapshotNodes;
					} else {
						// Any other kind of editing context has no root items.
						return List.of();
					}
				}).orElseGet(List::of);
	}

	private boolean hasChildren(VariableManager variableManager) {
		Object self = variableManager.getVariables().get(VariableManager.SELF);
		Object editingContext = variableManager.getVariables().get(IEditingContext.EDITING_CONTEXT);

		boolean hasChildren = false;

		// One filter snapshot is shared by every test in this call.
		IMetaclassFilter filter = metaclassFilterSupplier.get();

		if (editingContext instanceof ProjectEditingContext) {

			if (self instanceof ModelDTO) {
				// A model can expand if any of its root objects passes the tree-node predicate
				// built from the filter.
				hasChildren = this.modelService.getRoots(((ModelDTO) self).getId())
						.anyMatch(MetaclassPredicates.treeNodePredicate(filter));
			} else if (self instanceof RepresentationTypeNode) {
				// Representation type nodes always report children, and representations are always
				// leaves.
				hasChildren = true;
			} else if (self instanceof RepresentationInModelObjectNode) {
				hasChildren = false;
			} else if (self instanceof ModelObjectNode node) {
				// The owned-representation query runs only when no child metaclass id passes the
				// filter, because the || stops early.
				Predicate<Long> idPredicate = MetaclassPredicates.idPredicate(filter);
				hasChildren = node.getChildrenTypes().stream().anyMatch(idPredicate);
				hasChildren = hasChildren || modelObjectRepo.getRepresentationsOwnedBy(new ModelObjectID(node.getModelId(), node.getId()))
						.stream()
						.map(mo -> mo.getMetaclassUid())
						.anyMatch(idPredicate);
			}

		} else if (editingContext instanceof CommitEditingContext) {

			if (self instanceof ModelObjectSnapshotNode mosn) {
				MetaclassQNameFilter qNameFilter = metaclassQNameFilterSupplier.get();
				MetaclassQName mcQName = mosn.snapshot().getIntrinsic().getMetaclass();
				// A view's children are representation descriptors. It can expand only if the
				// filter accepts the RepresentationDescriptor metaclass and the
				// ownedRepresentationDescriptors setting is a non-empty list; a missing setting
				// counts as empty.
				if(mcQName.isView()) {
					hasChildren = qNameFilter.test(new MetaclassQName("RepresentationDescriptor", "http://www.brarivan.fr/perseus/server/representations/1.1"))
							&& Optional.ofNullable(mosn.snapshot().getIntrinsic().getStructuralFeatureSettings().get("ownedRepresentationDescriptors"))
							.map(List.class::cast)
							.map(l -> !l.isEmpty()).orElse(false);
				} else {
					// A null or empty list of typed child references, or one where no reference's
					// metaclass passes the filter, gives false.
					hasChildren = Optional.ofNullable(mosn.snapshot().getIntrinsic().getTypedChildrenRefs())
							.filter(refs ->
							refs.stream().anyMatch(ref -> qNameFilter.test(ref.metaclassQName()))
					
							).isPresent();
				}
			} else if (self instanceof ModelSnapshotNode ims) {
				// A model snapshot can expand only when it has derived data with at least one
				// root.
				hasChildren = Optional.ofNullable(ims.snapshot().derived())
									  .map(derived -> !derived.roots().isEmpty())
									  .orElse(false);
			} else if (self instanceof RepresentationTypeNode) {
				hasChildren = true;
			} else if (self instanceof RepresentationInModelObjectNode) {
				hasChildren = false;
			}

		}
		return hasChildren;

	}

	// TreeDescription.childrenProvider: only expanded items get their contents
	private List<Object> getChildren(VariableManager variableManager) {
		long start = System.nanoTime();
		List<Object> result = new ArrayList<>();
		List<?> expandedIds = new ArrayList<>();
		// The "expanded" variable holds the ids of expanded items, and any entry that is not a
		// String is dropped. A missing or non-list value leaves the list empty, so no item gets
		// children.
		Object objects = variableManager.getVariables().get("expanded");
		if (objects instanceof List) {
			expandedIds = ((List<?>) objects).stream().filter(String.class::isInstance).map(String.class::cast)
					.toList();
		}

		Object editingContext = variableManager.getVariables().get(IEditingContext.EDITING_CONTEXT);
		if (editingContext instanceof IEditingContext) {
			String id = this.getTreeItemId(variableManager);
			// An item gets its contents only when its own id is expanded. For example, with
			// expanded ids ["a","b"] an item with id "c" gets an empty list, even if hasChildren
			// reported true for it.
			if (expandedIds.contains(id)) {
				Object self = variableManager.getVariables().get(VariableManager.SELF);
				result.addAll(this.contentService.getContents(self));
			}
		}
		// The time taken is computed and logged only when debug logging is enabled.
		if(LOGGER.isDebugEnabled()) {
			long end = System.nanoTime();
			LOGGER.debug("getChildren took {} ns for {} children", end - start, result.size());
		}
		return result;
	}

	@Override
	public List<IRepresentationDescription> getRepresentationDescriptions(IEditingContext editingContext) {
		// A new description is built on every call, so the label and filters are read again each
		// time.
		return List.of(this.getExplorerDescription(editingContext));
	}

}
