package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;

import java.net.URI;
import java.util.Optional;

/**
 * Utility to extract model object identifiers from {@link URI}s.
 * 
 * @see #extractModelObjectIdFrom(URI)
 */
public interface IModelObjectUriParser {
	/**
	 * @param uri A model object {@link URI}.
	 * @return The model object identifier extracted from the {@link URI}.
	 *         <code>Optional.empty()</code> if the identifier cannot be extracted
	 *         from the provided {@link URI}.
	 */
	Optional<IModelObjectID> extractModelObjectIdFrom(URI uri);
}
