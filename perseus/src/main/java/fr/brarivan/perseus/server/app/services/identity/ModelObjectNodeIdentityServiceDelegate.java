/*
 * Identity delegate that recognises ModelObjectNode instances and gives them a model-object
 * representation id and the kind "ModelObject".
 */
package fr.brarivan.perseus.server.app.services.identity;

import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.services.api.dto.model.ModelObjectNode;

import org.eclipse.sirius.components.core.api.IIdentityServiceDelegate;
import org.springframework.stereotype.Component;

@Component
public class ModelObjectNodeIdentityServiceDelegate implements IIdentityServiceDelegate {

    public static final String KIND_PERSEUS_MODEL_OBJECT = "ModelObject";

    @Override
    public boolean canHandle(Object object) {
        return object instanceof ModelObjectNode;
    }

    @Override
    public String getId(Object object) {
        ModelObjectNode mon = (ModelObjectNode) object;
        // The id combines the node's model id with its own id, so it needs both parts; an object
        // of another type makes the cast throw.
        return PerseusRepresentationUtils.toModelObjectRepId(mon.getModelId(), mon.getId());
    }

    @Override
    public String getKind(Object object) {
        return KIND_PERSEUS_MODEL_OBJECT;
    }

}
