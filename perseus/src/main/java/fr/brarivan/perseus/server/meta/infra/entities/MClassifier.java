package fr.brarivan.perseus.server.meta.infra.entities;

import fr.brarivan.perseus.server.meta.entities.IMClassifier;
import fr.brarivan.perseus.server.common.infra.entities.AbstractSequenceEntity;

/**
 * Common part of the classifiers of a metamodel (table mclassifier, one row per classifier, told apart by column
 * discr); the uid comes from the sequence mc_seq.
 */
public abstract class MClassifier extends AbstractSequenceEntity implements IMClassifier {

	private Long uid;
	private String name;
	private String description;
	private long metamodelUid;

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getMetamodelUid() {
		return metamodelUid;
	}

	public void setMetamodelUid(long metamodelUid) {
		this.metamodelUid = metamodelUid;
	}

	@Override
	public Long getId() {
		return uid;
	}

	@Override
	public void setId(Long id) {
		this.uid = id;
	}

}
