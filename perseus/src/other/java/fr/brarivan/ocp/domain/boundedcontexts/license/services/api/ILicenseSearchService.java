package fr.brarivan.ocp.domain.boundedcontexts.license.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.license.License;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Used to retrieve {@link License}s.
 */
public interface ILicenseSearchService {

    /**
     * Finds a {@link License} given its identifier.
     *
     * @param licenseId
     *            The identifier of the license to retrieve
     * @return The optional {@link License} related to the specified identifier or
     *         {@link Optional#empty()} if it does not exist
     */
    Optional<License> findById(UUID licenseId);

    /**
     * Finds all the {@link License}s using the given {@link Pageable}.
     *
     * @param pageable
     *            The current page/limit/sorting
     * @return The page containing the found licenses
     */
    Page<License> findAll(Pageable pageable);
}
