/*
 * Computes which explorer items must be expanded to reveal the selected objects. For each selected
 * id, getAncestors resolves the object and then follows getParent upward, collecting each
 * ancestor's tree item id but not the item itself. getParent mirrors the tree's layout: a
 * representation descriptor sits under a RepresentationTypeNode for its type, an object sits under
 * its parent object or else under its model, and a type node sits under its owning object. The
 * union of all ancestor ids and the longest chain length form the returned TreePath.
 */
package fr.brarivan.perseus.server.app.services;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.api.dto.model.ModelObjectNode;
import fr.brarivan.perseus.server.services.api.dto.model.RepresentationTypeNode;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshotNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.eclipse.sirius.components.collaborative.trees.api.ITreePathProvider;
import org.eclipse.sirius.components.collaborative.trees.dto.TreePath;
import org.eclipse.sirius.components.collaborative.trees.dto.TreePathInput;
import org.eclipse.sirius.components.collaborative.trees.dto.TreePathSuccessPayload;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IIdentityService;
import org.eclipse.sirius.components.core.api.IObjectSearchService;
import org.eclipse.sirius.components.trees.Tree;
import org.springframework.stereotype.Service;

@Service
public class PerseusExplorerTreePathProvider implements ITreePathProvider {
	private final IObjectSearchService objectSearchService;
	private final IMetaclassRegistry mcRegistry;
	private final IModelObjectRepository modelObjectRepo;
	private final IIdentityService identityService;

    public PerseusExplorerTreePathProvider(IObjectSearchService objectSearchService,
			IMetaclassRegistry mcRegistry, IModelObjectRepository modelObjectRepo,
			IIdentityService identityService) {
		this.objectSearchService = Objects.requireNonNull(objectSearchService);
		this.mcRegistry = Objects.requireNonNull(mcRegistry);
		this.modelObjectRepo = Objects.requireNonNull(modelObjectRepo);
		this.identityService = Objects.requireNonNull(identityService);
	}

    public boolean canHandle(Tree tree) {
        return tree != null && Objects.equals(PerseusExplorerDescriptionProvider.DESCRIPTION_ID, tree.getDescriptionId());
    }

	@Override
	public TreePathSuccessPayload handle(IEditingContext editingContext, Tree tree, TreePathInput input) {

		// maxDepth is the length of the longest ancestor chain. For example, if one selection has
		// ancestors [obj, model] and another has [model], the depth is 2 and the set is {obj,
		// model}, since the set removes shared ancestors.
		int maxDepth = 0;

		Set<String> allAncestors = new HashSet<>();
		for (String itemId : input.selectionEntryIds()) {
			List<String> itemAncestors = getAncestors(editingContext, itemId);
			allAncestors.addAll(itemAncestors);
			maxDepth = Math.max(maxDepth, itemAncestors.size());
		}

		return new TreePathSuccessPayload(input.id(), new TreePath(allAncestors.stream().toList(), maxDepth));
	}

	private List<String> getAncestors(IEditingContext editingContext, String itemToReveal) {
		List<String> ancestorsIds = new ArrayList<>();
		// Selection ids arrive URL-encoded and are decoded as UTF-8 before the search.
		String perseusObjectId = URLDecoder.decode(itemToReveal, StandardCharsets.UTF_8);
		// The walk starts from the parent, so the selected item is never in its own list, and an
		// id that cannot be resolved gives an empty list.
		Optional<Object> optionalObject = objectSearchService.getObject(editingContext, perseusObjectId)
									.flatMap(perseusObject -> getParent(editingContext, perseusObject));

		// The walk stops at the first object for which getParent finds nothing, such as the model
		// id string returned for a top-level object.
		while (optionalObject.isPresent()) {
			ancestorsIds.add(getItemId(optionalObject.get()));
			optionalObject = getParent(editingContext, optionalObject.get());
		}

		return ancestorsIds;
	}

	private Optional<Object> getParent(IEditingContext editingContext, Object object) {

		Optional<Object> result = Optional.empty();

		if(object instanceof ModelObjectNode node) {
			// A representation descriptor's parent is a synthetic type node keyed by its owner's
			// id. If its representation type cannot be read, the result is empty and the walk
			// stops there.
			if(mcRegistry.getMetaclassByUid(node.getMetaclassId())
						.map(mcRegistry::isRepresentationDescriptor)
						.orElse(false)) {
				result = getRepresentationType(node)
							.map(representationType -> new RepresentationTypeNode(new ModelObjectID(node.getModelId(), node.getParentId()), representationType, Collections.emptyList()));
			}
			else if (node.getParentId() != null) {
				result = objectSearchService.getObject(editingContext, PerseusRepresentationUtils.toModelObjectRepId(node.getModelId(), node.getParentId()));
			}
			else {
				// A top-level object's parent is the model's representation id itself, and
				// getItemId uses that string as it is.
				result = Optional.of(PerseusRepresentationUtils.toModelRepId(node.getModelId()));
			}
		}
		else if (object instanceof ModelObjectSnapshotNode imos) {
			// When the snapshot has no derived data or no parent id, the object is a root and its
			// parent is its model.
			Optional<String> optParentId = Optional.ofNullable(imos.snapshot().getDerived()).flatMap(DerivedModelObjectData::getParentId);
			if(optParentId.isPresent()) {
				result = optParentId.flatMap(parentId -> {
					// For a descriptor snapshot, the representationType setting must be a String;
					// otherwise no parent is found.
					if(imos.snapshot().getIntrinsic().getMetaclass().isRepresentationDescriptor()) {
						return Optional.ofNullable(imos.snapshot().getIntrinsic().getStructuralFeatureSettings().get("representationType"))
						.filter(String.class::isInstance)
						.map(representationType ->
							new RepresentationTypeNode(new ModelObjectID(imos.model().id().getModelId(), parentId), (String)representationType, Collections.emptyList()));
					}
					return objectSearchService.getObject(editingContext, PerseusRepresentationUtils.toModelObjectRepId(imos.model().id().getModelId(), parentId));
				});
			}
			else {
				result = Optional.of(imos.model());
			}
		}
		else if (object instanceof RepresentationTypeNode rtn) {
			result = objectSearchService.getObject(editingContext, PerseusRepresentationUtils.toModelObjectRepId(rtn.getModelId(), rtn.getParentId()));
		}

		return result;
	}

	private Optional<String> getRepresentationType(ModelObjectNode node) {
		return modelObjectRepo.findById(new ModelObjectID(node.getModelId(), node.getId()))
				.map(row -> {
					Map<String, Object> jsonProps = row.getJsonProps();
					if(jsonProps != null) {
						try {
							return String.valueOf(jsonProps.get("representationType"));
						} catch (Exception e) {
							return null;
						}
					}
					return null;
				});
	}

	private String getItemId(Object object) {
		// Strings in the walk are already item ids, as for model representation ids; any other
		// object is resolved by the identity service.
		if (object instanceof String) {
			return (String) object;
		}
		return this.identityService.getId(object);
	}

}
