/*
 * Lets the Sirius label service display a ModelDTO: canHandle claims only ModelDTO instances, the
 * label is the model's name, and the single icon path is built by the icon service from the
 * model's icon hash.
 */
package fr.brarivan.perseus.server.app.services.label;

import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.services.api.IIconService;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.core.api.ILabelServiceDelegate;
import org.eclipse.sirius.components.core.api.labels.StyledString;
import org.springframework.stereotype.Component;

@Component
public class ModelDTOLabelServiceDelegate implements ILabelServiceDelegate {
	private final IIconService iconService;

	public ModelDTOLabelServiceDelegate(IIconService iconService) {
		this.iconService = Objects.requireNonNull(iconService);
	}

	@Override
	public boolean canHandle(Object object) {
		return object instanceof ModelDTO;
	}

	@Override
	public StyledString getStyledLabel(Object object) {
		return StyledString.of(((ModelDTO) object).getName());
	}

	@Override
	public List<String> getImagePaths(Object object) {
		return List.of(iconService.getModelIconPath(((ModelDTO) object).getIconHash()));
	}
}
