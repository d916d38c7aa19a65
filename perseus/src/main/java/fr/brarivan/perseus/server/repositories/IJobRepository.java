/*
 * Spring Data repository for IJob entities keyed by Long, adding listings bounded by an Instant,
 * an unfinished-job listing, and lookups scoped to a UUID account id.
 */
package fr.brarivan.perseus.server.repositories;

import fr.brarivan.perseus.server.IJob;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.ListCrudRepository;

public interface IJobRepository extends ListCrudRepository<IJob, Long> {

	List<IJob> findAllAfter(Instant date);

	List<IJob> findAllUnfinished();

	List<IJob> findByAccountIdAfter(Instant date, UUID accountId);

	Optional<IJob> findByAccountIdAndUID(long uid, UUID accountId);
}
