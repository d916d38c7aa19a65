/*
 * Spring Data repository for enumeration literal entities, adding a lookup of the literals of one
 * enumeration id.
 */
package fr.brarivan.perseus.server.meta.repositories;

import fr.brarivan.perseus.server.meta.entities.IMEnumLiteral;

import java.util.List;

import org.springframework.data.repository.ListCrudRepository;

public interface IMEnumLiteralRepository extends ListCrudRepository<IMEnumLiteral, Long> {

	List<IMEnumLiteral> findAllByEnumId(Long idEnum);

}
