/*
 * Entity tying an account UUID, a project identifier and a configuration UUID together.
 */
package fr.brarivan.perseus.server;

import java.util.UUID;

public interface IUserProjectGlobalConf {

	UUID getAccountId();

	void setAccountId(UUID accountId);

	String getProjectId();

	void setProjectId(String projectId);

	UUID getConfigurationId();

	void setConfigurationId(UUID configurationId);

}
