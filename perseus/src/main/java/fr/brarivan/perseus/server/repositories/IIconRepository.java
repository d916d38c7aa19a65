/*
 * Spring Data repository for IIcon entities keyed by String, with a bulk check over a list of
 * hashes.
 */
package fr.brarivan.perseus.server.repositories;

import fr.brarivan.perseus.server.IIcon;

import java.util.List;

import org.springframework.data.repository.ListCrudRepository;

public interface IIconRepository extends ListCrudRepository<IIcon,String> {

	List<String> checkIcons(List<String> hashes);

}
