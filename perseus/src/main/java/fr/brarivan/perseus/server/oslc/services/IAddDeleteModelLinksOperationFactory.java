/*
 * Declares a factory that builds an AddDeleteModelLinksOperation from a transactional model input
 * and link changes, possibly throwing IllegalArgumentException.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.oslc.api.IModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.ModelObjectLinkChanges;

import java.util.Collection;

public interface IAddDeleteModelLinksOperationFactory {

	AddDeleteModelLinksOperation create(IModelOslcLinksInput transactionalModel,
			Collection<ModelObjectLinkChanges> changes) throws IllegalArgumentException;
}
