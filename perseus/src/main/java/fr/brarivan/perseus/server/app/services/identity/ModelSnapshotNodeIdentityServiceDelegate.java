/*
 * Identity delegate that recognises ModelSnapshotNode instances and gives them a model
 * representation id and the kind "Model".
 */
package fr.brarivan.perseus.server.app.services.identity;

import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelSnapshotNode;

import org.eclipse.sirius.components.core.api.IIdentityServiceDelegate;
import org.springframework.stereotype.Component;

@Component
public class ModelSnapshotNodeIdentityServiceDelegate implements IIdentityServiceDelegate {

    public static final String KIND_PERSEUS_MODEL = "Model";

    @Override
    public boolean canHandle(Object object) {
        return object instanceof ModelSnapshotNode;
    }

    @Override
    public String getId(Object object) {
        ModelSnapshotNode moSnapshot = (ModelSnapshotNode) object;
        // Only the model id inside the snapshot's id is used, converted by the same toModelRepId
        // helper as the live model delegates.
        return PerseusRepresentationUtils.toModelRepId(moSnapshot.id().getModelId());
    }

    @Override
    public String getKind(Object object) {
        return KIND_PERSEUS_MODEL;
    }


}
