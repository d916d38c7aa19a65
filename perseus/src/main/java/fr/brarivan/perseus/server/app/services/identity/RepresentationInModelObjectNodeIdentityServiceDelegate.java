/*
 * Identity delegate that recognises RepresentationInModelObjectNode instances and reports their
 * own id under the kind "rimo".
 */
package fr.brarivan.perseus.server.app.services.identity;

import fr.brarivan.perseus.server.services.api.dto.model.RepresentationInModelObjectNode;

import org.eclipse.sirius.components.core.api.IIdentityServiceDelegate;
import org.springframework.stereotype.Component;

@Component
public class RepresentationInModelObjectNodeIdentityServiceDelegate implements IIdentityServiceDelegate {

    public static final String KIND_REPRESENTATION_IN_MODEL = "rimo";

    @Override
    public boolean canHandle(Object object) {
        return object instanceof RepresentationInModelObjectNode;
    }

    @Override
    public String getId(Object object) {
        // The node's id is returned unchanged, with no conversion helper; an object of another
        // type makes the cast throw ClassCastException.
        return ((RepresentationInModelObjectNode) object).getId();
    }

    @Override
    public String getKind(Object object) {
        return KIND_REPRESENTATION_IN_MODEL;
    }

}
