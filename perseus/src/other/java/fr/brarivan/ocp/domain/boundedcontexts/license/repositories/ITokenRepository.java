/*
 * Spring Data repository for tokens keyed by UUID, with list-returning CRUD, paging and sorting,
 * plus a lookup by owning license.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.license.Token;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ITokenRepository extends ListPagingAndSortingRepository<Token, UUID>, ListCrudRepository<Token, UUID> {

    /**
     * Plain filter on token.license_id; it returns an empty list when the license has no tokens or
     * does not exist.
     */
    @Query("""
        SELECT *
        FROM token
        WHERE token.license_id = :licenseId
        """)
    List<Token> findAllByLicenseId(UUID licenseId);
}
