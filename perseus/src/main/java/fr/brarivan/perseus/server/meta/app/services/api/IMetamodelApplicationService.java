package fr.brarivan.perseus.server.meta.app.services.api;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Perseus metamodel application services
 */
public interface IMetamodelApplicationService {

    /**
     * Register metamodels described in the {@code data} of the input.
     * 
     * @param input
     *            The input whose data is the meta-registration of the Perseus server, bundling the registration of one or several metamodels
     * @return a success payload if the registration was successful or an error payload
     */
    IPayload register(RegisterMetamodelsInput input);
}
