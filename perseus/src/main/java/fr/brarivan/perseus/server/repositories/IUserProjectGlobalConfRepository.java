/*
 * Spring Data repository for IUserProjectGlobalConf entities keyed by UserProjectGlobalConfID,
 * relying only on the inherited ListCrudRepository operations.
 */
package fr.brarivan.perseus.server.repositories;

import fr.brarivan.perseus.server.IUserProjectGlobalConf;
import fr.brarivan.perseus.server.UserProjectGlobalConfID;

import org.springframework.data.repository.ListCrudRepository;

public interface IUserProjectGlobalConfRepository extends ListCrudRepository<IUserProjectGlobalConf, UserProjectGlobalConfID> {

}
