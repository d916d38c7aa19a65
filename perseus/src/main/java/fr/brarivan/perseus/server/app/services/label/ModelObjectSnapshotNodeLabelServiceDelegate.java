/*
 * Labels and icons ModelObjectSnapshotNode entries, each pairing a model snapshot with one object
 * snapshot at a commit. The label falls through fixed analysis text, then the derived title, then
 * the intrinsic name, then a placeholder. The icon comes from the icon service. It is keyed by an
 * icon hash and the UID of a metaclass resolved through the model's metamodels and the metamodel
 * registry.
 */
package fr.brarivan.perseus.server.app.services.label;

import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.IntrinsicModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshotNode;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelObjectSnapshotSearchService;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.core.api.ILabelServiceDelegate;
import org.eclipse.sirius.components.core.api.labels.StyledString;
import org.springframework.stereotype.Component;

@Component
public class ModelObjectSnapshotNodeLabelServiceDelegate implements ILabelServiceDelegate {

	private final IIconService iconService;

	private final IMetamodelRegistry metamodelRegistry;

	private final ICommitSearchService commitSearchService;

	private final IModelObjectSnapshotSearchService modelObjectSnapshotSearchService;

	public ModelObjectSnapshotNodeLabelServiceDelegate(IIconService iconService, IMetamodelRegistry metamodelRegistry,
			ICommitSearchService commitSearchService,
			IModelObjectSnapshotSearchService modelObjectSnapshotSearchService) {
		this.iconService = Objects.requireNonNull(iconService);
		this.metamodelRegistry = Objects.requireNonNull(metamodelRegistry);
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
		this.modelObjectSnapshotSearchService = Objects.requireNonNull(modelObjectSnapshotSearchService);
	}

	@Override
	public boolean canHandle(Object object) {
		return object instanceof ModelObjectSnapshotNode;
	}

	@Override
	public StyledString getStyledLabel(Object object) {
		var moSnapshot = (ModelObjectSnapshotNode) object;

		// Checked before any title or name, so analysis objects get this fixed label whatever
		// their derived data holds.
		if (moSnapshot.snapshot().getIntrinsic().getMetaclass().isAnalysis()) {
			return StyledString.of("Representations per Viewpoint");
		}

		// A missing derived part or a null title falls to the intrinsic name. If that is also null
		// the placeholder is used, because map turns a null result into an empty Optional.
		return Optional.ofNullable(moSnapshot.snapshot().getDerived()).map(DerivedModelObjectData::getTitle)
				.or(() -> Optional.ofNullable(moSnapshot.snapshot().getIntrinsic()).map(IntrinsicModelObjectData::getName))
				.map(StyledString::of)
				.orElseGet(() -> StyledString.of("<Unnamed>"));
	}

	@Override
	public List<String> getImagePaths(Object object) {
		var imos = (ModelObjectSnapshotNode) object;
		String imageURL = null;

		// Target stays the original node if the representation setting is absent or not a String,
		// or if the commit or the referenced object cannot be found.
		var metaclassQName = imos.snapshot().getIntrinsic().getMetaclass();
		// A representation descriptor takes its icon from the representation it refers to
		var target = metaclassQName.isRepresentationDescriptor()
				? Optional.ofNullable(imos.snapshot().getIntrinsic().getStructuralFeatureSettings().get("representation"))
						.filter(String.class::isInstance)
						.map(String.class::cast)
						.flatMap(reprId -> commitSearchService.findCommit(imos.model().id().getProjectId(), imos.model().commitId())
								.flatMap(commit -> modelObjectSnapshotSearchService.findModelObjectInCommit(imos.model().id().forObject(reprId), commit))
								.map(mos -> new ModelObjectSnapshotNode(imos.model(), reprId, mos)))
						.orElse(imos)
				: imos;
		var targetMetaclassQName = target.snapshot().getIntrinsic().getMetaclass();
		// Takes the first metamodel of the model snapshot whose namespace URI matches the target
		// metaclass, loads it by hash, and looks up its classifier by name. A missing step, or a
		// classifier that is not a MetaclassDTO, yields MetaclassDTO.unknown().
		var metaclass = target.model().snapshot().intrinsic().getMetamodels().values().stream()
				.filter(info -> info.getNsURI().equals(targetMetaclassQName.nsUri()))
				.findFirst()
				.flatMap(mmInfo -> metamodelRegistry.getMetamodelByHash(mmInfo.getHash()))
				.map(mmDTO -> mmDTO.getClassifiers().get(targetMetaclassQName.name()))
				.filter(MetaclassDTO.class::isInstance)
				.map(MetaclassDTO.class::cast)
				.orElseGet(MetaclassDTO::unknown);
		long metaclassId = metaclass.getUid();
		// The derived icon hash is used when present; with no derived part, or a null derived
		// hash, the intrinsic one is passed instead.
		imageURL = iconService.getIconPath(
				Optional.ofNullable(target.snapshot().getDerived())
						.map(DerivedModelObjectData::getIconHash)
						.orElseGet(() -> target.snapshot().getIntrinsic().getIconHash()),
				metaclassId);
		// Falls back to the generic resource icon when the icon service returns null.
		return List.of(Optional.ofNullable(imageURL).orElse("/icons/svg/Resource.svg"));
	}

}
