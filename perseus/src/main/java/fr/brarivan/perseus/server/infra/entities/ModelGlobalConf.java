/*
 * Associates a model with a configuration UUID and uses the model id itself as the entity key.
 */
package fr.brarivan.perseus.server.infra.entities;

import fr.brarivan.perseus.server.IModelGlobalConf;
import fr.brarivan.perseus.server.common.infra.entities.AbstractMutableEntity;

import java.util.UUID;

public class ModelGlobalConf extends AbstractMutableEntity<Long> implements IModelGlobalConf {
	private long modelId;
	private UUID configurationId;
	
	public ModelGlobalConf() {
		super(true);
	}
	
	public ModelGlobalConf(boolean brandNew) {
		super(brandNew);
	}
	
	@Override
	public Long getId() {
		// Autoboxes modelId, so the id is never null and is 0 until setModelId is called; changing
		// the model id changes the key.
		return modelId;
	}

	@Override
	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	@Override
	public UUID getConfigurationId() {
		return configurationId;
	}

	public void setConfigurationId(UUID configurationId) {
		this.configurationId = configurationId;
	}
}
