/*
 * Spring Data repository for IProjectGlobalConf entities keyed by String, relying only on the
 * inherited ListCrudRepository operations.
 */
package fr.brarivan.perseus.server.repositories;

import fr.brarivan.perseus.server.IProjectGlobalConf;

import org.springframework.data.repository.ListCrudRepository;

public interface IProjectGlobalConfRepository extends ListCrudRepository<IProjectGlobalConf, String> {

}
