/*
 * Labels RepresentationTypeNode entries by their name and gives all of them one static
 * diagram-type icon, so this delegate needs no injected service.
 */
package fr.brarivan.perseus.server.app.services.label;

import fr.brarivan.perseus.server.services.api.dto.model.RepresentationTypeNode;

import java.util.List;

import org.eclipse.sirius.components.core.api.ILabelServiceDelegate;
import org.eclipse.sirius.components.core.api.labels.StyledString;
import org.springframework.stereotype.Component;

@Component
public class RepresentationTypeNodeLabelServiceDelegate implements ILabelServiceDelegate {

	@Override
	public boolean canHandle(Object object) {
		return object instanceof RepresentationTypeNode;
	}

	@Override
	public StyledString getStyledLabel(Object object) {
		return StyledString.of(((RepresentationTypeNode) object).getName());
	}

	@Override
	public List<String> getImagePaths(Object object) {
		// The argument is ignored; every representation type shares this icon.
		return List.of("/static/icons/diagram-type.gif");
	}

}
