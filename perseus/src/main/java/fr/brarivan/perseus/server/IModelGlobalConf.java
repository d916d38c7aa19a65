/*
 * Entity pairing a model identifier with a configuration UUID.
 */
package fr.brarivan.perseus.server;

import java.util.UUID;

public interface IModelGlobalConf {

	long getModelId();

	void setModelId(long modelId);

	UUID getConfigurationId();

	void setConfigurationId(UUID configurationId);

}
