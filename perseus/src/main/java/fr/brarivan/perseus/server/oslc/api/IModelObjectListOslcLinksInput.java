package fr.brarivan.perseus.server.oslc.api;

/**
 * Input to get OSLC links on a list of objects of the same projet but
 * potentially various model objects.
 * 
 * @see #objectIds()
 */
public interface IModelObjectListOslcLinksInput extends IModelOslcLinksInput {

	/**
	 * @return The model objects to get OSLC links for.
	 */
	Iterable<String> objectIds();
}
