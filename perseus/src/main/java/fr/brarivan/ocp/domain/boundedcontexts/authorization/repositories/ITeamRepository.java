package fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * Spring JDBC {@link Team} repository.
 */
@Repository
public interface ITeamRepository extends ListPagingAndSortingRepository<Team, UUID>, ListCrudRepository<Team, UUID> {

	/**
	 * <p>
	 * Retrieves all {@link Team} entities with entry id in {@code teamIds}.
	 * </p>
	 * <p>
	 * The result is sorted by team name in ascending order.
	 * </p>
	 *
	 * @param teamIds
	 *            the list of team ids to retrieve
	 * @param offset
	 *            the number of teams to skip before returning a page
	 * @param limit
	 *            the max number of entries per page
	 *
	 * @return the filtered list of relevant team entries
	 */
	@Query("SELECT * FROM team\n" + "WHERE team.id IN (:teamIds)\n" + "ORDER BY team.name ASC\nOFFSET :offset\nLIMIT :limit\n")
	List<Team> findAllById(List<UUID> teamIds, long offset, int limit);

	/**
	 * Returns the number of teams with an id in {@code teamIds}.
	 * 
	 * @param teamIds
	 *            the list of team ids to count
	 * 
	 * @return the total count.
	 */
	@Query("SELECT count(*) FROM team\n" + "WHERE team.id IN (:teamIds)\n")
	long countAllById(List<UUID> teamIds);

	/**
	* Retrieve the list of teams referencing the project.
	* 
	* @param projectId
	* 		the id of the project.
	* @return
	* 		the list of teams.
	*/
	@Query("SELECT DISTINCT team.id,\n" 
		+ "    team.name,\n"
		+ "    team.created_on,\n"
		+ "    team.created_by,\n"
		+ "    team.last_modified_on,\n"
		+ "    team.last_modified_by\n"
		+ "FROM team\n"
		+ "JOIN project_access_rule projectAccessRule ON team.id = projectAccessRule.team_id\n"
		+ "WHERE projectAccessRule.project_id = :projectId\n")
	List<Team> findAllReferencingProject(String projectId);

}
