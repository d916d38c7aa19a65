/*
 * Factory contract that creates a new instance of each repository entity interface, so callers
 * build entities without naming concrete classes.
 */
package fr.brarivan.perseus.server;

/**
 * Factory interface for repository entities.
 *
 */
public interface IPerseusFactory {


	IExtConfiguration newExtConfiguration();

	IExtResource newExtResource();

	IIcon newIcon();

	IImage newImage();

	IJob newJob();

	/**
	 * Unlike the no-argument creators, this one takes the owning model, prefix and metamodel
	 * identifier up front, since IMetamodelMapping exposes no setters.
	 */
	IMetamodelMapping newMetamodelMapping(IModel model, String prefix, long metamodelUid);

	IModel newModel();

	IModelGlobalConf newModelGlobalConf();

	IModelHistory newModelHistory();

	IModelObject newModelObject();

	IMOExtResource newMOExtResource();

	IOslcAssociation newOslcAssociation();

	IOslcLinkingConfiguration newOslcLinkingConfiguration();

	/**
	 * The project identifier is passed in here rather than set afterwards.
	 */
	IProjectGlobalConf newProjectGlobalConf(String projectId);

	IUserProjectGlobalConf newUserProjectGlobalConf();

}
