package fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for {@link ProjectOwnership} persistence.
 * 
 */
@Repository
public interface IProjectOwnershipRepository extends ListPagingAndSortingRepository<ProjectOwnership, UUID>, ListCrudRepository<ProjectOwnership, UUID> {

	/**
	 * Finds all {@link ProjectOwnership} of given {@code projectId}.
	 * 
	 * @param projectId
	 *            the id of the project
	 * @return the list of relevant project ownerships
	 */
	@Query("SELECT * FROM project_ownership\nWHERE project_ownership.project_id = :projectId\n")
	List<ProjectOwnership> findAllByProjectId(String projectId);

	 /**
     * Finds all {@link ProjectOwnership} owned by organization in {@code ownerId} that are visible by account in
     * {@code currentAccountId}, ordered by {@link ProjectOwnership#getCreatedOn()} in DESC order.
     *
     * @param currentAccountId
     *            the id of the account logged in
     * @param ownerId
     *            the owner (organization) id of the projects
     *
     * @return the list of relevant project ownerships
     */
	@Query("WITH\n" +
            "project_id_owned_by_owner AS (\n" +
            "    SELECT projectOwnership.project_id\n" +
            "    FROM project_ownership projectOwnership\n" +
            "    WHERE projectOwnership.owner_id = :ownerId\n" +
            "),\n" +
            "project_id_owned_by_owner_and_visible_by_current_account AS (\n" +
            "    (\n" +
            "        SELECT projectVisibility.project_id\n" +
            "        FROM project_visibility projectVisibility\n" +
            "        WHERE projectVisibility.is_private = false\n" +
            "        AND projectVisibility.project_id IN ( SELECT * FROM project_id_owned_by_owner )\n" +
            "    )\n" +
            "    UNION\n" +
            "    (\n" +
            "        SELECT projectAccessRule.project_id\n" +
            "        FROM team\n" +
            "        INNER JOIN membership ON team.id = membership.team_id\n" +
            "        INNER JOIN project_access_rule projectAccessRule ON team.id = projectAccessRule.team_id\n" +
            "        WHERE membership.member_id = :currentAccountId\n" +
            "        AND projectAccessRule.project_id IN ( SELECT * FROM project_id_owned_by_owner )\n" +
            "    )\n" +
            "    UNION\n" +
            "    (\n" +
            "        SELECT projectOwnership.project_id\n" +
            "        FROM project_ownership projectOwnership\n" +
            "        WHERE projectOwnership.owner_id = :currentAccountId\n" +
            "        AND projectOwnership.project_id IN ( SELECT * FROM project_id_owned_by_owner )\n" +
            "    )\n" +
            ")\n" +
            "SELECT projectOwnership.*\n" +
            "FROM project_ownership projectOwnership\n" +
            "WHERE projectOwnership.project_id IN ( SELECT * FROM project_id_owned_by_owner_and_visible_by_current_account )\n" +
            "ORDER BY projectOwnership.created_on DESC, projectOwnership.id ASC\n")
    List<ProjectOwnership> findAllVisibleByCurrentAccountIdAndOwnedByOwnerId(UUID currentAccountId, UUID ownerId);
	
	 /**
     * <p>
     *     Retrieves all {@link ProjectOwnership} entities before a given {@code cursorProjectId}, i.e. with a
     *     {@link ProjectOwnership#getCreatedOn()} date less than or equal to his own.
     * </p>
     * <p>
     *     The result is limited in number of entries by the given {@code limit}.
     * </p>
     * <p>
     *     The result is filtered on entries visible by account in {@code currentAccountId} and owned by {@code ownerId}.
     * </p>
     * <p>
     *     The result order is defined by {@link ProjectOwnership#getCreatedOn()} in ASC order.
     * </p>
     * 
     * @param currentAccountId
     *            the id of the account logged in
     * @param ownerId
     *            the owner (organization) id of the projects
     * @param cursorProjectId
     *            the id of the project which is the starting point of this request
     * @param limit
     *             the max number of entries per request
     *
     * @return the filtered list of relevant {@code ProjectOwnership} entries
     */
	@Query("WITH\n" +
            "project_id_owned_by_owner AS (\n" +
            "    SELECT projectOwnership.project_id\n" +
            "    FROM project_ownership projectOwnership\n" +
            "    WHERE projectOwnership.owner_id = :ownerId\n" +
            "),\n" +
            "project_id_owned_by_owner_and_visible_by_current_account AS (\n" +
            "    (\n" +
            "        SELECT projectVisibility.project_id\n" +
            "        FROM project_visibility projectVisibility\n" +
            "        WHERE projectVisibility.is_private = false\n" +
            "        AND projectVisibility.project_id IN ( SELECT * FROM project_id_owned_by_owner )\n" +
            "    )\n" +
            "    UNION\n" +
            "    (\n" +
            "        SELECT projectAccessRule.project_id\n" +
            "        FROM team\n" +
            "        INNER JOIN membership ON team.id = membership.team_id\n" +
            "        INNER JOIN project_access_rule projectAccessRule ON team.id = projectAccessRule.team_id\n" +
            "        WHERE membership.member_id = :currentAccountId\n" +
            "        AND projectAccessRule.project_id IN ( SELECT * FROM project_id_owned_by_owner )\n" +
            "    )\n" +
            "    UNION\n" +
            "    (\n" +
            "        SELECT projectOwnership.project_id\n" +
            "        FROM project_ownership projectOwnership\n" +
            "        WHERE projectOwnership.owner_id = :currentAccountId\n" +
            "        AND projectOwnership.project_id IN ( SELECT * FROM project_id_owned_by_owner )\n" +
            "    )\n" +
            "),\n" +
            "project_ownership_owned_by_owner_and_visible_by_current_account AS (\n" +
            "    SELECT row_number() OVER ( ORDER BY projectOwnership.created_on ASC, projectOwnership.id ASC ), projectOwnership.*\n" +
            "    FROM project_ownership projectOwnership\n" +
            "    WHERE projectOwnership.project_id IN ( SELECT * FROM project_id_owned_by_owner_and_visible_by_current_account )\n" +
            "    ORDER BY projectOwnership.created_on ASC, projectOwnership.id ASC\n" +
            "),\n" +
            "cursor_index AS (\n" +
            "    SELECT coalesce(\n" +
            "        (\n" +
            "            SELECT projectOwnership.row_number\n" +
            "            FROM project_ownership_owned_by_owner_and_visible_by_current_account projectOwnership\n" +
            "            WHERE projectOwnership.project_id = :cursorProjectId\n" +
            "            LIMIT 1\n" +
            "        ),\n" +
            "        (\n" +
            "            SELECT max(projectOwnership.row_number) + 1\n" +
            "            FROM project_ownership_owned_by_owner_and_visible_by_current_account projectOwnership\n" +
            "        )\n" +
            "    ) AS row_number\n" +
            ")\n" +
            "SELECT projectOwnership.*\n" +
            "FROM project_ownership_owned_by_owner_and_visible_by_current_account projectOwnership, cursor_index cursorIndex\n" +
            "WHERE projectOwnership.row_number >= greatest(0, cursorIndex.row_number - :limit)\n" +
            "AND projectOwnership.row_number < cursorIndex.row_number\n")
	List<ProjectOwnership> findAllVisibleByCurrentAccountIdAndOwnedByOwnerIdBeforeCursor(UUID currentAccountId, UUID ownerId, String cursorProjectId, int limit);

	 /**
     * <p>
     *     Retrieves all {@link ProjectOwnership} entities after a given {@code cursorProjectId}, i.e. with a
     *     {@link ProjectOwnership#getCreatedOn()} date greater than or equal to his own.
     * </p>
     * <p>
     *     The result is limited in number of entries by the given {@code limit}.
     * </p>
     * <p>
     *     The result is filtered on entries visible by account in {@code currentAccountId} and owned by {@code ownerId}.
     * </p>
     * <p>
     *     The result order is defined by {@link ProjectOwnership#getCreatedOn()} in ASC order.
     * </p>
     * 
     * @param currentAccountId
     *            the id of the account logged in
     * @param ownerId
     *            the owner (organization) id of the projects
     * @param cursorProjectId
     *            the id of the project which is the starting point of this request
     * @param limit
     *             the max number of entries per request
     *
     * @return the filtered list of relevant {@code ProjectOwnership} entries
     */
	@Query("WITH\n" +
            "project_id_owned_by_owner AS (\n" +
            "    SELECT projectOwnership.project_id\n" +
            "    FROM project_ownership projectOwnership\n" +
            "    WHERE projectOwnership.owner_id = :ownerId\n" +
            "),\n" +
            "project_id_owned_by_owner_and_visible_by_current_account AS (\n" +
            "    (\n" +
            "        SELECT projectVisibility.project_id\n" +
            "        FROM project_visibility projectVisibility\n" +
            "        WHERE projectVisibility.is_private = false\n" +
            "        AND projectVisibility.project_id IN ( SELECT * FROM project_id_owned_by_owner )\n" +
            "    )\n" +
            "    UNION\n" +
            "    (\n" +
            "        SELECT projectAccessRule.project_id\n" +
            "        FROM team\n" +
            "        INNER JOIN membership ON team.id = membership.team_id\n" +
            "        INNER JOIN project_access_rule projectAccessRule ON team.id = projectAccessRule.team_id\n" +
            "        WHERE membership.member_id = :currentAccountId\n" +
            "        AND projectAccessRule.project_id IN ( SELECT * FROM project_id_owned_by_owner )\n" +
            "    )\n" +
            "    UNION\n" +
            "    (\n" +
            "        SELECT projectOwnership.project_id\n" +
            "        FROM project_ownership projectOwnership\n" +
            "        WHERE projectOwnership.owner_id = :currentAccountId\n" +
            "        AND projectOwnership.project_id IN ( SELECT * FROM project_id_owned_by_owner )\n" +
            "    )\n" +
            "),\n" +
            "project_ownership_owned_by_owner_and_visible_by_current_account AS (\n" +
            "    SELECT row_number() OVER ( ORDER BY projectOwnership.created_on ASC, projectOwnership.id ASC ), projectOwnership.*\n" +
            "    FROM project_ownership projectOwnership\n" +
            "    WHERE projectOwnership.project_id IN ( SELECT * FROM project_id_owned_by_owner_and_visible_by_current_account )\n" +
            "    ORDER BY projectOwnership.created_on ASC, projectOwnership.id ASC\n" +
            "),\n" +
            "cursor_index AS (\n" +
            "    SELECT coalesce(\n" +
            "      (\n" +
            "          SELECT projectOwnership.row_number\n" +
            "          FROM project_ownership_owned_by_owner_and_visible_by_current_account projectOwnership\n" +
            "          WHERE projectOwnership.project_id = :cursorProjectId\n" +
            "          LIMIT 1\n" +
            "      ),\n" +
            "      0\n" +
            "    ) as row_number\n" +
            ")\n" +
            "SELECT projectOwnership.*\n" +
            "FROM project_ownership_owned_by_owner_and_visible_by_current_account projectOwnership, cursor_index cursorIndex\n" +
            "WHERE\n" +
            "CASE WHEN :cursorProjectId IS NOT NULL THEN\n" +
            "    projectOwnership.row_number <= cursorIndex.row_number + :limit AND projectOwnership.row_number > cursorIndex.row_number\n" +
            "ELSE\n" +
            "    projectOwnership.row_number <= :limit\n" +
            "END\n")

	List<ProjectOwnership> findAllVisibleByCurrentAccountIdAndOwnedByOwnerIdAfterCursor(UUID currentAccountId, UUID ownerId, String cursorProjectId, int limit);

	/**
	 * Finds all {@link ProjectOwnership} owned by account in {@code ownerId} (user or organization).
	 * 
	 * @param ownerId
	 *            the owner (organization or user) id of the projects
	 * @return the list of relevant project ownerships
	 */
	@Query("SELECT * FROM project_ownership\nWHERE project_ownership.owner_id = :ownerId\n")
	List<ProjectOwnership> findAllByOwnerId(UUID ownerId);

	/**
	 * Checks if a given project is owned by the account in {@code ownerId}.
	 * 
	 * @param ownerId
	 *            the owner (organization or user) id of the projects
	 * @param projectId
	 *            the project id
	 * @return {@code true} if and only if the project is owned by the owner
	 */
	@Query("SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END\nFROM project_ownership\nWHERE project_ownership.owner_id = :ownerId\nAND project_ownership.project_id = :projectId\n")
	boolean isProjectOwnedByOwnerId(UUID ownerId, String projectId);

	/**
	 * Checks if a given project is visible by the account in {@code currentAccountId}.
	 * 
	 * @param currentAccountId
	 *            the id of the account currently logged in
	 * @param projectId
	 *            the project id
	 * @return {@code true} if and only if the project is visible
	 */
	@Query("SELECT EXISTS (\n" +
					"  SELECT * FROM project_visibility\n" +
					"  WHERE project_visibility.project_id = :projectId AND project_visibility.is_private = false\n" +
					")\n" +
					"OR EXISTS (\n" +
					"  SELECT * FROM project_ownership\n" +
					"  WHERE project_ownership.project_id = :projectId AND project_ownership.owner_id = :currentAccountId\n" +
					")\n" +
					"OR EXISTS (\n" +
					"  SELECT * FROM team\n" +
					"  INNER JOIN membership ON team.id = membership.team_id\n" +
					"  INNER JOIN project_access_rule ON team.id = project_access_rule.team_id\n" +
					"  WHERE membership.member_id = :currentAccountId AND project_access_rule.project_id = :projectId\n" +
					")\n" +
					"OR EXISTS (\n" +
					"  SELECT * FROM organization\n" +
					"  INNER JOIN organization_membership organizationMembership ON organization.id = organizationMembership.organization_id\n" +
					"  INNER JOIN organization_project_ownership organizationProjectOwnership ON organization.id = organizationProjectOwnership.owner_id\n" +
					"  WHERE organizationMembership.member_id = :currentAccountId AND organizationMembership.role = 'admin' AND organizationProjectOwnership.project_id = :projectId\n" +
					")\n")
	boolean existsVisibleProjectByCurrentAccountId(UUID currentAccountId, String projectId);

	/**
	 * Checks if a given project is visible by the account in {@code currentAccountId} and owned by the account in
	 * {@code ownerId}.
	 * 
	 * @param currentAccountId
	 *            the id of the account currently logged in
	 * @param ownerId
	 *            the owner (account) id of the projects
	 * @param projectId
	 *            the project id
	 * @return {@code true} if and only if the project is visible and owned by the account
	 */
	@Query("WITH\n" +
			"project_ownership_owned_by_owner_and_visible_by_current_account as (\n" +
			"    WITH project_id_visible_by_current_account AS (\n" +
			"        SELECT project_visibility.project_id\n" +
			"        FROM project_visibility\n" +
			"        WHERE project_visibility.is_private = false\n" +
			"\n" +
			"        UNION\n" +
			"\n" +
			"        SELECT project_access_rule.project_id\n" +
			"        FROM team\n" +
			"        INNER JOIN membership ON team.id = membership.team_id\n" +
			"        INNER JOIN project_access_rule ON team.id = project_access_rule.team_id\n" +
			"        WHERE membership.member_id = :currentAccountId\n" +
			"\n" +
			"        UNION\n" +
			"\n" +
			"        SELECT projectOwnership.project_id\n" +
			"        FROM project_ownership projectOwnership\n" +
			"        WHERE projectOwnership.owner_id = :currentAccountId\n" +
			"    )\n" +
			"    SELECT projectOwnership.*\n" +
			"    FROM project_ownership projectOwnership\n" +
			"    WHERE projectOwnership.project_id IN (SELECT * FROM project_id_visible_by_current_account)\n" +
			"    AND projectOwnership.owner_id = :ownerId\n" +
			")\n" +
			"SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END\n" +
			"FROM project_ownership_owned_by_owner_and_visible_by_current_account projectOwnership\n" +
			"WHERE projectOwnership.project_id = :projectId\n")
	boolean existsProjectVisibleByCurrentAccountIdAndOwnedByOwnerId(UUID currentAccountId, UUID ownerId, String projectId);

	/**
	 * Returns the ids of all projects visible by the given {@code currentAccountId}, in a single query.
	 *
	 * @param currentAccountId
	 *            the id of the account currently logged in
	 * @return the ids of the visible projects
	 */
	@Query("WITH available_projects AS (\n" +
			"(\n" +
			"  SELECT project_id FROM project_visibility\n" +
			"  WHERE project_visibility.is_private = false\n" +
			")\n" +
			"UNION (\n" +
			"  SELECT project_id FROM project_ownership\n" +
			"  WHERE project_ownership.owner_id = :currentAccountId\n" +
			")\n" +
			"UNION (\n" +
			"  SELECT project_id FROM project_access_rule\n" +
			"  INNER JOIN team ON team.id = project_access_rule.team_id\n" +
			"  INNER JOIN membership ON team.id = membership.team_id\n" +
			"  WHERE membership.member_id = :currentAccountId\n" +
			")\n" +
			"UNION (\n" +
			"  SELECT project_id FROM organization_project_ownership organizationProjectOwnership\n" +
			"  INNER JOIN organization ON organization.id = organizationProjectOwnership.owner_id\n" +
			"  INNER JOIN organization_membership organizationMembership ON organization.id = organizationMembership.organization_id\n" +
			"  WHERE organizationMembership.member_id = :currentAccountId AND organizationMembership.role = 'admin'\n" +
			")\n" +
			")\n" +
			"SELECT *\n" +
			"FROM available_projects\n")
	List<String> findAllVisibleProjects(UUID currentAccountId);
}
