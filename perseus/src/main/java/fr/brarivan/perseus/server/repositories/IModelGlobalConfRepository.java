/*
 * Spring Data repository for IModelGlobalConf entities keyed by Long, with only the inherited
 * ListCrudRepository operations.
 */
package fr.brarivan.perseus.server.repositories;

import fr.brarivan.perseus.server.IModelGlobalConf;

import org.springframework.data.repository.ListCrudRepository;

public interface IModelGlobalConfRepository extends ListCrudRepository<IModelGlobalConf, Long> {
}
