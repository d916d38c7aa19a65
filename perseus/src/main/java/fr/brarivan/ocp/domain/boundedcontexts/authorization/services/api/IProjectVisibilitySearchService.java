/*
 * Answers whether the project with the given id is private.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

public interface IProjectVisibilitySearchService {

    boolean isPrivate(String projectId);
}
