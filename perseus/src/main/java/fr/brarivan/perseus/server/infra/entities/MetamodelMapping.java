/*
 * Ties a model to a namespace prefix and a metamodel uid. All three are set once in the
 * constructor, and no setters exist.
 */
package fr.brarivan.perseus.server.infra.entities;

import fr.brarivan.perseus.server.IMetamodelMapping;
import fr.brarivan.perseus.server.IModel;

import java.util.Objects;

public class MetamodelMapping implements IMetamodelMapping {
	private IModel model;
	private String prefix;
	private long metamodelUid;
	
	public MetamodelMapping(IModel model, String prefix, long metamodelUid) {
		super();
		// Only the model is null-checked; a null prefix is accepted.
		this.model = Objects.requireNonNull(model);
		this.prefix = prefix;
		this.metamodelUid = metamodelUid;
	}
	public IModel getModel() {
		return model;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	@Override
	public long getMetamodelUid() {
		return metamodelUid;
	}	
}
