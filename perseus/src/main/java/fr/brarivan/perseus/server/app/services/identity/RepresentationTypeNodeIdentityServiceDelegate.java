/*
 * Identity delegate that recognises RepresentationTypeNode instances and reports their id under
 * the kind "RepresentationType".
 */
package fr.brarivan.perseus.server.app.services.identity;

import fr.brarivan.perseus.server.services.api.dto.model.RepresentationTypeNode;

import org.eclipse.sirius.components.core.api.IIdentityServiceDelegate;
import org.springframework.stereotype.Component;

@Component
public class RepresentationTypeNodeIdentityServiceDelegate implements IIdentityServiceDelegate {

    public static final String KIND_REPRESENTATION_TYPE = "RepresentationType";

    @Override
    public boolean canHandle(Object object) {
        return object instanceof RepresentationTypeNode;
    }

    @Override
    public String getId(Object object) {
        // The node's id is returned as it is, with no conversion, and relies on canHandle having
        // accepted the object first.
        return ((RepresentationTypeNode) object).getId();
    }

    @Override
    public String getKind(Object object) {
        return KIND_REPRESENTATION_TYPE;
    }

}
