/*
 * Declares the contract that returns the project owners as an untyped list.
 */
package fr.brarivan.ocp.application.projects.services.api;

import java.util.List;

public interface IProjectOwnerApplicationService {
    List<Object> findProjectOwners();
}
