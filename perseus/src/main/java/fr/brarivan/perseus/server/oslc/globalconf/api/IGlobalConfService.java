/*
 * Service contract for global configurations. It reads a project's restriction and activation
 * state, the current user's configuration for a project, a model's assigned configuration, and
 * whether a model is visible in a project. It also offers three mutations that take GraphQL inputs
 * and return an IPayload. The data fetchers use the static convertToDTO as the map step on the
 * Optionals these lookups return.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api;

import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.ActivateProjectGlobalConfInput;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.AssignModelGlobalConfInput;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.ExtConfigurationDTO;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.SetCurrentUserGlobalConfInput;

import java.util.Optional;

import org.eclipse.sirius.components.core.api.IPayload;

public interface IGlobalConfService {

	Optional<String> getGlobalConfRestriction(String projectId);

	boolean isProjectGlobalConfActivated(String projectId);

	boolean isVisible(String projectId, long modelId);

	Optional<IExtConfiguration> getCurrentUserGlobalConf(String projectId);

	Optional<IExtConfiguration> getModelAssignedGlobalConf(long modelId);

	IPayload activateProjectGlobalConf(ActivateProjectGlobalConfInput input);

	IPayload setCurrentUserGlobalConf(SetCurrentUserGlobalConfInput input);

	IPayload assignModelGlobalConf(AssignModelGlobalConfInput input);

	/**
	 * A null entity fails on getUri. ExtConfigurationDTO's constructor also throws
	 * NullPointerException if the entity's uri or title is null.
	 */
	static ExtConfigurationDTO convertToDTO(IExtConfiguration entity) {
		return new ExtConfigurationDTO(entity.getUri(), entity.getTitle());
	}

}
