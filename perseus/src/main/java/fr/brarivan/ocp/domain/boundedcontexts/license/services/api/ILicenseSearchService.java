/*
 * Declares read queries over License entities: lookup by id, a paged listing, the
 * active-and-available list, a check for existing content and a count of active ones.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.license.License;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Service to search License entities.
 */
public interface ILicenseSearchService {

	Optional<License> findById(UUID licenseId);

	Page<License> findAll(Pageable pageable);

	List<License> findAllActiveAndAvailable();

	boolean existByContent(String content);

	long countActive();

}
