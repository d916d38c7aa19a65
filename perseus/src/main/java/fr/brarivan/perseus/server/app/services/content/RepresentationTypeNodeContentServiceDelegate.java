/*
 * Exposes the representations already held by a RepresentationTypeNode as its tree children, with
 * no further lookup, filtering or sorting.
 */
package fr.brarivan.perseus.server.app.services.content;

import fr.brarivan.perseus.server.services.api.dto.model.RepresentationTypeNode;

import java.util.Collections;
import java.util.List;

import org.eclipse.sirius.components.core.api.IContentServiceDelegate;
import org.springframework.stereotype.Component;

@Component
public class RepresentationTypeNodeContentServiceDelegate implements IContentServiceDelegate {

	@Override
	public boolean canHandle(Object object) {
		return object instanceof RepresentationTypeNode;
	}

	@Override
	public List<Object> getContents(Object object) {
		// The wrapper is read-only, so callers cannot change the node's list through it, but later
		// changes to the node's own list still show through.
		return Collections.unmodifiableList(((RepresentationTypeNode) object).getRepresentations());
	}
}
