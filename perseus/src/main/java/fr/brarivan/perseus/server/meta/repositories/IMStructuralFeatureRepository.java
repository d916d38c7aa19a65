/*
 * Spring Data repository for structural feature entities, adding a lookup of the features owned by
 * one metaclass id.
 */
package fr.brarivan.perseus.server.meta.repositories;

import fr.brarivan.perseus.server.meta.entities.IMStructuralFeature;

import java.util.List;

import org.springframework.data.repository.ListCrudRepository;

public interface IMStructuralFeatureRepository extends ListCrudRepository<IMStructuralFeature, Long> {

	List<IMStructuralFeature> findAllByMetaclassId(long classId);
	
}
