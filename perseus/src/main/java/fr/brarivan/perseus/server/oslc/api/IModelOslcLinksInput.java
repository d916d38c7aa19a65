package fr.brarivan.perseus.server.oslc.api;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Input of an operation related to OSLC links in the context of a model.
 */
public interface IModelOslcLinksInput extends IInput {

	/**
	 * @return The editing context identifier.
	 */
	String editingContextId();
	
	/**
	 * @return The model identifier.
	 */
	long modelId();
	
	/**
	 * @return A flag to explicitly ask for diagnosis to ignore back-links.
	 */
	boolean isIgnoreBacklinks();
}
