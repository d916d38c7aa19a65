/*
 * Labels RepresentationInModelObjectNode entries with the label of the representation they hold.
 * Each gets the same static diagram icon whatever the representation's kind, so no service is
 * injected.
 */
package fr.brarivan.perseus.server.app.services.label;

import fr.brarivan.perseus.server.services.api.dto.model.RepresentationInModelObjectNode;

import java.util.List;

import org.eclipse.sirius.components.core.api.ILabelServiceDelegate;
import org.eclipse.sirius.components.core.api.labels.StyledString;
import org.springframework.stereotype.Component;

@Component
public class RepresentationInModelObjectNodeLabelServiceDelegate implements ILabelServiceDelegate {

	@Override
	public boolean canHandle(Object object) {
		return object instanceof RepresentationInModelObjectNode;
	}

	@Override
	public StyledString getStyledLabel(Object object) {
		return StyledString.of(((RepresentationInModelObjectNode) object).getRepresentation().getLabel());
	}

	@Override
	public List<String> getImagePaths(Object object) {
		// Fixed path, independent of the object passed in.
		return List.of("/static/icons/Diagram.gif");
	}

}
