/*
 * Declares queries over Jama type mappings: the Jama types available to a project, the mappings
 * stored for one, and the OSLC type URI mapped to a Jama type.
 */
package fr.brarivan.perseus.server.jama.domain.api;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.jama.dto.JamaTypeDTO;
import fr.brarivan.perseus.server.jama.dto.JamaTypeMappingDTO;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

public interface IJamaTypeMappingSearchService {

    List<JamaTypeDTO> getAvailableJamaTypes(String projectId) throws IOException, AuthenticationRequired;

    List<JamaTypeMappingDTO> getJamaTypeMappings(String projectId);

    Optional<String> getOslcTypeURI(String targetProjectId, JamaTypeDTO jamaTypeDTO);

}
