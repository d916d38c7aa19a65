/*
 * Creates the concrete entity for each domain interface, so code holding an IPerseusFactory need
 * not name the entity classes. It is registered as a Spring component, holds no state, and each
 * method returns a new instance on every call. For the entities shown here that extend
 * AbstractMutableEntity, the no-argument constructors pass true to the superclass, the same value
 * newModelObject passes explicitly.
 */
package fr.brarivan.perseus.server.infra.entities;

import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.IIcon;
import fr.brarivan.perseus.server.IImage;
import fr.brarivan.perseus.server.IJob;
import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.IMetamodelMapping;
import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.IModelGlobalConf;
import fr.brarivan.perseus.server.IModelHistory;
import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.IOslcAssociation;
import fr.brarivan.perseus.server.IOslcLinkingConfiguration;
import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.IProjectGlobalConf;
import fr.brarivan.perseus.server.IUserProjectGlobalConf;

import org.springframework.stereotype.Component;

@Component
public class PerseusFactory implements IPerseusFactory {

	@Override
	public IExtConfiguration newExtConfiguration() {
		return new ExtConfiguration();
	}

	@Override
	public IExtResource newExtResource() {
		return new ExtResource();
	}

	@Override
	public IIcon newIcon() {
		return new Icon();
	}

	@Override
	public IImage newImage() {
		return new Image();
	}

	@Override
	public IJob newJob() {
		return new Job();
	}

	@Override
	public IMetamodelMapping newMetamodelMapping(IModel model, String prefix, long metamodelUid) {
		// Throws NullPointerException when model is null, from the MetamodelMapping constructor.
		return new MetamodelMapping(model, prefix, metamodelUid);
	}

	@Override
	public IModel newModel() {
		return new Model();
	}

	@Override
	public IModelGlobalConf newModelGlobalConf() {
		return new ModelGlobalConf();
	}

	@Override
	public IModelHistory newModelHistory() {
		return new ModelHistory();
	}

	@Override
	public IModelObject newModelObject() {
		// ModelObject has no no-argument constructor, so the flag is passed here.
		return new ModelObject(true);
	}

	@Override
	public IMOExtResource newMOExtResource() {
		return new MOExtResource();
	}

	@Override
	public IOslcAssociation newOslcAssociation() {
		return new OslcAssociation();
	}

	@Override
	public IOslcLinkingConfiguration newOslcLinkingConfiguration() {
		return new OslcLinkingConfiguration();
	}

	@Override
	public IProjectGlobalConf newProjectGlobalConf(String projectId) {
		// A null projectId is rejected by the ProjectGlobalConf constructor with a
		// NullPointerException.
		return new ProjectGlobalConf(projectId);
	}

	@Override
	public IUserProjectGlobalConf newUserProjectGlobalConf() {
		return new UserProjectGlobalConf();
	}
}
