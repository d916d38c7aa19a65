/*
 * Manages OSLC linking configurations held as JSON: a default one and an optional per-project one
 * that can be enabled, updated or reloaded through GraphQL inputs returning payloads. Per-project
 * queries return JSON text or an optional helper, while getDefaultOslcConfiguration returns a
 * helper for the default. getOslcLinkings declares Jackson's JsonMappingException and
 * JsonProcessingException, so callers must handle configuration JSON that fails to parse.
 */
package fr.brarivan.perseus.server.oslc.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.oslc.api.graphql.EnableProjectOslcLinkingConfigurationInput;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinking;
import fr.brarivan.perseus.server.oslc.api.graphql.ReloadDefaultOslcLinkingConfigurationInput;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateProjectOslcLinkingConfigurationInput;

import java.util.List;
import java.util.Optional;

import org.eclipse.sirius.components.core.api.IPayload;

public interface IOslcLinkingConfigurationService {

	String getDefaultJsonConfiguration();

	Optional<String> getProjectJsonConfiguration(String projectId);

	String getActiveJsonConfiguration(String projectId);

	List<OslcLinking> getOslcLinkings(String projectId, MetaclassQName containerQName) throws JsonMappingException, JsonProcessingException;

	IPayload enableProjectConfiguration(EnableProjectOslcLinkingConfigurationInput input);

	IPayload updateProjectConfiguration(UpdateProjectOslcLinkingConfigurationInput input);

	IPayload reloadDefaultConfiguration(ReloadDefaultOslcLinkingConfigurationInput input);

	boolean isProjectConfigurationEnabled(String projectId);

	IOslcLinkingConfigurationHelper getDefaultOslcConfiguration();

	Optional<IOslcLinkingConfigurationHelper> findOslcConfiguration(String projectId);
}
