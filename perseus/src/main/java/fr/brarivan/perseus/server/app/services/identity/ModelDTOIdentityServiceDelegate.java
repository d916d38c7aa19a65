/*
 * Identity delegate that recognises ModelDTO instances and reports a model representation id and
 * the kind "Model".
 */
package fr.brarivan.perseus.server.app.services.identity;

import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.dto.model.ModelDTO;

import org.eclipse.sirius.components.core.api.IIdentityServiceDelegate;
import org.springframework.stereotype.Component;

@Component
public class ModelDTOIdentityServiceDelegate implements IIdentityServiceDelegate {

    public static final String KIND_PERSEUS_MODEL = "Model";

    @Override
    public boolean canHandle(Object object) {
        return object instanceof ModelDTO;
    }

    @Override
    public String getId(Object object) {
        // Assumes canHandle returned true first, since any other type makes the cast throw
        // ClassCastException; the id comes from the DTO's getId.
        return PerseusRepresentationUtils.toModelRepId(((ModelDTO) object).getId());
    }

    @Override
    public String getKind(Object object) {
        return KIND_PERSEUS_MODEL;
    }

}
