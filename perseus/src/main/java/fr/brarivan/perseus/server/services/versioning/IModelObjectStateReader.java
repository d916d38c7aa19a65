/*
 * Declares a reader that turns a stored versioning state into per-type link lists.
 */
package fr.brarivan.perseus.server.services.versioning;

import fr.brarivan.perseus.server.services.api.dto.versioning.LinksByType;
import fr.brarivan.perseus.server.versioning.IState;

import java.util.List;

public interface IModelObjectStateReader {

	List<LinksByType> readLinksState(IState state);

}
