package fr.brarivan.ocp.application.history.services.api;

import fr.brarivan.ocp.application.account.dto.UserDTO;

import java.util.List;
import java.util.UUID;

/**
 * All users which were revision authors for a given project.
 */
public interface IProjectRevisionAuthorsApplicationService {

    /**
     * Returns the users who authored at least one revision of the given project.
     */
    List<UserDTO> getRevisionAuthors(UUID projectId);
}
