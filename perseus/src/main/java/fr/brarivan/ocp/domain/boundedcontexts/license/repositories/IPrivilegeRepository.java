/*
 * Spring Data JDBC repository for privileges keyed by String ids. It adds one query that resolves
 * the privileges an account holds through the tokens assigned to it.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.license.Privilege;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IPrivilegeRepository extends ListPagingAndSortingRepository<Privilege, String>, ListCrudRepository<Privilege, String> {

    /**
     * Joins privilege to token_privilege, token and token_assignment. A token counts only while
     * currentDate lies between start_date and end_date, both ends inclusive, so a token ending
     * exactly at currentDate still grants its privileges.
     */
    @Query("""
        SELECT privilege.*
        FROM privilege
        JOIN token_privilege ON token_privilege.privilege_id = privilege.id
        JOIN token ON token.id = token_privilege.token_id
        JOIN token_assignment ON token_assignment.token_id = token_privilege.token_id
        WHERE token_assignment.account_id = :accountId
        AND token.start_date <= :currentDate
        AND token.end_date >= :currentDate
        """)
 List<Privilege> findAllByAccountId(UUID accountId, Instant currentDate);

}
