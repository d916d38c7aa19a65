/*
 * Labels ModelSnapshotNode entries with the intrinsic model name and gives each exactly one icon
 * path.
 */
package fr.brarivan.perseus.server.app.services.label;

import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelData;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelSnapshotNode;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.core.api.ILabelServiceDelegate;
import org.eclipse.sirius.components.core.api.labels.StyledString;
import org.springframework.stereotype.Component;

@Component
public class ModelSnapshotNodeLabelServiceDelegate implements ILabelServiceDelegate {

	private final IIconService iconService;

	public ModelSnapshotNodeLabelServiceDelegate(IIconService iconService) {
		this.iconService = Objects.requireNonNull(iconService);
	}

	@Override
	public boolean canHandle(Object object) {
		return object instanceof ModelSnapshotNode;
	}

	@Override
	public StyledString getStyledLabel(Object object) {
		// Reads the name from the intrinsic part only; the derived part plays no role in the
		// label.
		return StyledString.of(((ModelSnapshotNode) object).snapshot().intrinsic().getName());
	}

	@Override
	public List<String> getImagePaths(Object object) {
		// The derived part may be null and its icon hash optional. Only when both are present does
		// the icon service build the path; otherwise the static model image is used.
		String imageURL = Optional.ofNullable(((ModelSnapshotNode) object).snapshot().derived())
				.flatMap(DerivedModelData::iconHash)
				.map(hash -> iconService.getModelIconPath(hash))
				.orElse("/static/images/model.png");
		return List.of(imageURL);
	}

}
