/*
 * Lets the Sirius label service show any IModel by its name, with an icon path that the icon
 * service derives from the model's icon hash. Both label methods cast without checking, so they
 * rely on canHandle having returned true for the same object.
 */
package fr.brarivan.perseus.server.app.services.label;

import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.services.api.IIconService;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.core.api.ILabelServiceDelegate;
import org.eclipse.sirius.components.core.api.labels.StyledString;
import org.springframework.stereotype.Component;

@Component
public class ModelLabelServiceDelegate implements ILabelServiceDelegate {
	private final IIconService iconService;

	public ModelLabelServiceDelegate(IIconService iconService) {
		this.iconService = Objects.requireNonNull(iconService);
	}

	@Override
	public boolean canHandle(Object object) {
		return object instanceof IModel;
	}

	@Override
	public StyledString getStyledLabel(Object object) {
		return StyledString.of(((IModel) object).getName());
	}

	@Override
	public List<String> getImagePaths(Object object) {
		return List.of(iconService.getModelIconPath(((IModel) object).getIconHash()));
	}
}
