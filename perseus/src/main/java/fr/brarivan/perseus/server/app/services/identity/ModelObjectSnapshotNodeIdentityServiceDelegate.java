/*
 * Identity delegate that recognises ModelObjectSnapshotNode instances and gives them a
 * model-object representation id and the kind "ModelObject".
 */
package fr.brarivan.perseus.server.app.services.identity;

import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshotNode;

import org.eclipse.sirius.components.core.api.IIdentityServiceDelegate;
import org.springframework.stereotype.Component;

@Component
public class ModelObjectSnapshotNodeIdentityServiceDelegate implements IIdentityServiceDelegate {

    public static final String KIND_PERSEUS_MODEL_OBJECT = "ModelObject";

    @Override
    public boolean canHandle(Object object) {
        return object instanceof ModelObjectSnapshotNode;
    }

    @Override
    public String getId(Object object) {
        ModelObjectSnapshotNode moSnapshot = (ModelObjectSnapshotNode) object;
        // The model id is reached through the snapshot's model and that model's id, and the id is
        // built with the same helper and argument order as the live ModelObjectNode delegate.
        return PerseusRepresentationUtils.toModelObjectRepId(moSnapshot.model().id().getModelId(), moSnapshot.objectId());
    }

    @Override
    public String getKind(Object object) {
        return KIND_PERSEUS_MODEL_OBJECT;
    }

}
