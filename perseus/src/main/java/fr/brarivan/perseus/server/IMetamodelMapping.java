package fr.brarivan.perseus.server;

/**
 * Binds a metamodel to a model under a prefix unique within that model.
 */
public interface IMetamodelMapping {

	/**
	 * The model owning this mapping.
	 */
	IModel getModel();

	/**
	 * @return The prefix assigned to a specific metamodel inside a model.
	 */
	String getPrefix();

	/**
	 * @return The identifier of the corresponding metamodel
	 * @see IModelObject#getMetaclassUid()
	 */
	long getMetamodelUid();
}
