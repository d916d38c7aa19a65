package fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;

/**
 * Spring JDBC {@code Role} repository.
 */
public interface IRoleRepository extends ListPagingAndSortingRepository<Role, UUID>, ListCrudRepository<Role, UUID> {

	/**
	 * Finds all the role with the given IDs.
	 * 
	 * @param roleIds
	 *            IDs of the roles to retrieve
	 * @return the roles with the given IDs
	 */
	@Query("SELECT *\n" + "FROM role\n" + "WHERE role.id IN (:roleIds)\n")
	List<Role> findAllByIds(List<UUID> roleIds);

	/**
	 * Finds a role by its name.
	 * 
	 * @param roleName
	 *            the name of the role to retrieve
	 * @return the role with the given name
	 */
	@Query("SELECT *\n" + "FROM role\n" + "WHERE role.name = :roleName\n")
	Optional<Role> findByName(String roleName);

	/**
	 * Determines if there are roles with this name.
	 *
	 * @param roleName
	 *            the name of the role to retrieve
	 * @return true if this rolename exists, false otherwise
	 */
	@Query("SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END\n" + "FROM role\n" + "WHERE role.name = :roleName\n")
	boolean existsByName(String roleName);

	/**
	 * Finds the roles of which names are in the given list.
	 * 
	 * @param roleNames
	 *            the names of the roles to retrieve
	 * @return the roles with names in the given list
	 */
	@Query("SELECT *\n" + "FROM role\n" + "WHERE role.name IN (:roleNames)\n")
	List<Role> findAllByNames(List<String> roleNames);

	/**
	 * Finds all {@link Role} of an account.
	 *
	 * @param accountId
	 *            the id of the account
	 * @return the list of accessible roles
	 */
	@Query("SELECT role.*\n" + "FROM role\n" + "INNER JOIN account_role ON account_role.role_id = role.id\n" + "WHERE account_role.account_id = :accountId\n")
	List<Role> findAllByAccountId(UUID accountId);


	/**
	 * Query to find distinct account ids that have roles that are not 'Server Admin'
	 * and do not have a valid token for that role.
	 * A valid token means:
	 * 1. There exists at least one token assignment for the account with the given role
	 * 2. The token's end_date is in the future (>= now())
	 *
	 * @return List of account ids from account_role table excluding those with valid tokens
	 */
	@Query(
			"SELECT DISTINCT account_role.account_id\n" +
					"FROM account_role\n" +
					"JOIN role ON role.id = account_role.role_id\n" +
					"AND role.name != 'Server Admin'\n" +
					"AND (\n" +
					"  NOT EXISTS (\n" +
					"    SELECT 1 FROM token_assignment\n" +
					"    JOIN token ON token.id = token_assignment.token_id\n" +
					"    WHERE token_assignment.account_id = account_role.account_id\n" +
					"    AND token.role_id = role.id\n" +
					"    AND token.end_date >= now()\n" +
					"  )\n" +
					")\n"
	)
	List<UUID> findAllAccountIdsWithInvalidRole();


	/**
	 * Checks if one of the given roles grants the action on the resource type; a permission without resource id
	 * applies to every resource of that type.
	 */
	@Query("SELECT CASE WHEN COUNT(*) > 0 THEN true ELSE false END\n" + "FROM permission\n" + "WHERE permission.role_id IN (:roleIds)\n" + "AND permission.resource_type = :resourceType\n"
			+ "AND permission.action = :action\n" + "AND CASE WHEN permission.resource_id IS NOT NULL THEN permission.resource_id = :resourceId ELSE true END\n")
	boolean existsPermissionByResourceTypeAndActionAndResourceId(List<UUID> roleIds, String resourceType, String action,
			String resourceId);

}
