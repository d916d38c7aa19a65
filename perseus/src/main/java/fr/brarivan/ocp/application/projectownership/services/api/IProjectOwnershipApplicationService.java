/*
 * Declares two lookups: the owners of one project, given its id and returned as plain objects, and
 * one requested page of owned projects as project DTOs.
 */
package fr.brarivan.ocp.application.projectownership.services.api;

import java.util.List;

import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/**
 * Services for ProjectOwnership management.
 *
 */
public interface IProjectOwnershipApplicationService {

    List<Object> findOwnersByProjectId(String id);

    Page<ProjectDTO> findOwnedProjects(PageRequest pageRequest);
}
