/*
 * Spring Data repository for teams keyed by UUID whose extra queries are derived from their method
 * names and tie each lookup to an owner id.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ITeamRepository extends ListPagingAndSortingRepository<Team, UUID>, ListCrudRepository<Team, UUID> {

    /**
     * Matches only when both id and owner agree, so a team owned by someone else looks absent.
     */
    boolean existsByIdAndOwner(UUID id, UUID owner);
    Optional<Team> findByIdAndOwner(UUID id, UUID owner);
    /**
     * Paging and sorting come from the Pageable, and the returned Page also carries the owner's
     * total team count.
     */
    Page<Team> findAllByOwner(UUID owner, Pageable pageable);

}
