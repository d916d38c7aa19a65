/*
 * Spring Data JDBC repository of webhooks keyed by UUID, with inherited CRUD, paging and sorting
 * plus one project-scoped SQL query.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.webhook.Webhook;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * Webhook repository.
 *
 */
@Repository
public interface IWebhookRepository extends ListPagingAndSortingRepository<Webhook, UUID>, ListCrudRepository<Webhook, UUID> {

	/**
	 * Filters project_webhook rows on project_id, so a project with no webhooks yields an empty
	 * list.
	 */
	@Query(
			"""
			SELECT *
			FROM project_webhook projectWebhook
			WHERE projectWebhook.project_id = :projectId
			"""
	)
	List<Webhook> findAllByProjectId(String projectId);

}
