/*
 * Identity delegate that recognises IModel instances and reports a model representation id and the
 * kind "Model".
 */
package fr.brarivan.perseus.server.app.services.identity;

import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;

import org.eclipse.sirius.components.core.api.IIdentityServiceDelegate;
import org.springframework.stereotype.Component;

@Component
public class ModelIdentityServiceDelegate implements IIdentityServiceDelegate {

    public static final String KIND_PERSEUS_MODEL = "Model";

    @Override
    public boolean canHandle(Object object) {
        return object instanceof IModel;
    }

    @Override
    public String getId(Object object) {
        // The representation id is derived from the model's uid, not from another id, and is
        // converted by toModelRepId.
        return PerseusRepresentationUtils.toModelRepId(((IModel) object).getUid());
    }

    @Override
    public String getKind(Object object) {
        return KIND_PERSEUS_MODEL;
    }

}
