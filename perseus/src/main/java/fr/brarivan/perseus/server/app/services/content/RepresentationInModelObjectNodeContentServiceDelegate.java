/*
 * Marks RepresentationInModelObjectNode objects as leaves. canHandle accepts only that type, and
 * getContents always returns an immutable empty list, so such nodes never show children in the
 * tree.
 */
package fr.brarivan.perseus.server.app.services.content;

import fr.brarivan.perseus.server.services.api.dto.model.RepresentationInModelObjectNode;

import java.util.List;

import org.eclipse.sirius.components.core.api.IContentServiceDelegate;
import org.springframework.stereotype.Component;

@Component
public class RepresentationInModelObjectNodeContentServiceDelegate implements IContentServiceDelegate {

	@Override
	public boolean canHandle(Object object) {
		return (object instanceof RepresentationInModelObjectNode);
	}

	@Override
	public List<Object> getContents(Object object) {
		return List.of();
	}
}
