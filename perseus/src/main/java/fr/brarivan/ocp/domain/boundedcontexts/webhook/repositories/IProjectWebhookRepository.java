/*
 * A Spring Data JDBC repository for ProjectWebhook with list-returning CRUD, paging and sorting.
 * It adds one SQL query selecting every webhook whose project_id equals the given string, in no
 * guaranteed order, with an empty list when none match.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.webhook.ProjectWebhook;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IProjectWebhookRepository extends ListPagingAndSortingRepository<ProjectWebhook, UUID>, ListCrudRepository<ProjectWebhook, UUID> {

	// @formatter:off
	@Query("SELECT *\n"
			+ "FROM project_webhook projectWebhook\n"
			+ "WHERE projectWebhook.project_id = :projectId\n")
	// @formatter:on
	List<ProjectWebhook> findAllByProjectId(String projectId);

}
