/*
 * Persists account-role links through the inherited Spring Data CRUD and paging methods, and adds
 * one query that loads every role row stored for a given account.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.AccountRole;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;

public interface IAccountRoleRepository
        extends ListPagingAndSortingRepository<AccountRole, UUID>, ListCrudRepository<AccountRole, UUID> {

    /**
     * The rows come back unordered, and an account with no role rows gives an empty list.
     */
    @Query("""
            SELECT *
            FROM account_role
            WHERE account_role.account_id = :accountId
            """)
    List<AccountRole> findAllByAccountId(UUID accountId);
}
