/*
 * Gives ModelObjectNode tree entries their label and icon. The label is the node's own label. The
 * icon comes from the icon service, keyed by the node's icon hash and a metaclass ID. A
 * representation-descriptor node instead borrows the metaclass of its first child, read from the
 * model object repository.
 */
package fr.brarivan.perseus.server.app.services.label;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.dto.model.ModelObjectNode;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.core.api.ILabelServiceDelegate;
import org.eclipse.sirius.components.core.api.labels.StyledString;
import org.springframework.stereotype.Component;

@Component
public class ModelObjectNodeLabelServiceDelegate implements ILabelServiceDelegate {

	private final IIconService iconService;

	private final IMetaclassRegistry metaclassRegistry;

	private final IModelObjectRepository modelObjectRepository;

	public ModelObjectNodeLabelServiceDelegate(IIconService iconService, IMetaclassRegistry metaclassRegistry,
			IModelObjectRepository modelObjectRepository) {
		this.iconService = Objects.requireNonNull(iconService);
		this.metaclassRegistry = Objects.requireNonNull(metaclassRegistry);
		this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
	}

	@Override
	public boolean canHandle(Object object) {
		return object instanceof ModelObjectNode;
	}

	@Override
	public StyledString getStyledLabel(Object object) {
		return StyledString.of(((ModelObjectNode) object).getLabel());
	}

	@Override
	public List<String> getImagePaths(Object object) {
		ModelObjectNode mon = (ModelObjectNode) object;
		String imageURL = null;

		long metaclassId = mon.getMetaclassId();
		// Only a metaclass the registry knows and classes as a representation descriptor triggers
		// the lookup; an unknown ID keeps the node's own metaclass, and so does a node with no
		// child metaclass.
		if (metaclassRegistry.getMetaclassByUid(metaclassId).filter(metaclassRegistry::isRepresentationDescriptor)
				.isPresent()) {
			// Adapt the metaclass ID to the type of represented elements
			metaclassId = modelObjectRepository
					.loadChildrenMetaclassIds(new ModelObjectID(mon.getModelId(), mon.getId())).stream().findFirst()
					.orElse(metaclassId);
		}
		imageURL = iconService.getIconPath(mon.getIconHash(), metaclassId);
		// A null path from the icon service falls back to the generic resource icon, so the list
		// always has exactly one entry.
		return List.of(Optional.ofNullable(imageURL).orElse("/icons/svg/Resource.svg"));
	}

}
