/*
 * Spring Data repository for licenses keyed by UUID, offering the inherited list-returning CRUD,
 * paging and sorting methods and no custom queries.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.repositories;

import fr.brarivan.ocp.domain.boundedcontexts.license.License;

import java.util.UUID;

import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ILicenseRepository extends ListPagingAndSortingRepository<License, UUID>, ListCrudRepository<License, UUID> {

}
