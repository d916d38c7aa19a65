package fr.brarivan.ocp.application.organization.services.api;

import fr.brarivan.ocp.application.organization.dto.EditOrganizationRoleInput;
import fr.brarivan.ocp.application.organization.dto.OrganizationRoleDTO;

import java.util.List;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Reads and edits the roles of the members of organizations.
 */
public interface IOrganizationRoleApplicationService {

    List<OrganizationRoleDTO> findAll();

    IPayload editOrganizationRole(EditOrganizationRoleInput input);

}
