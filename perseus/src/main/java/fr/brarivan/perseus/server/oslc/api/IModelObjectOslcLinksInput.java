package fr.brarivan.perseus.server.oslc.api;

import java.util.List;

/**
 * Input to get the OSLC links of a given model object.
 */
public interface IModelObjectOslcLinksInput extends IModelObjectListOslcLinksInput {
	/**
	 * @return The model object.
	 */
	String objectId();

	/**
	 * A single-object input is also a list input of exactly one id.
	 */
	@Override
	default Iterable<String> objectIds() {
		return List.of(objectId());
	};
}
