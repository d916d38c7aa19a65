package fr.brarivan.perseus.server.services.api.modelobject;

/**
 * Unique identifier for an diagram image.
 * <p>
 * This identifier provides a container-independent way to identify an diagram image.
 */
public interface IDiagramImageID {

	/**
	 * The ID of the project providing the image.
	 */
	String getProjectId();

	/**
	 * The ID of the model containing the image.
	 */
	long getModelId();

	/**
	 * The hash of the image represented by this object.
	 */
	String getImageHash();

}
