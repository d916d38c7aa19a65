/*
 * Maps one account's chosen global configuration within one project to a mutable entity whose
 * identity is derived, not stored: getId builds a UserProjectGlobalConfID from the account and
 * project fields, so that pair is the key and the configuration id is plain data.
 */
package fr.brarivan.perseus.server.infra.entities;

import fr.brarivan.perseus.server.IUserProjectGlobalConf;
import fr.brarivan.perseus.server.UserProjectGlobalConfID;
import fr.brarivan.perseus.server.common.infra.entities.AbstractMutableEntity;
import java.util.UUID;

/**
 * The global configuration an account chose in a project (table user_project_global_conf).
 */
public class UserProjectGlobalConf extends AbstractMutableEntity<UserProjectGlobalConfID> implements IUserProjectGlobalConf {

	private UUID accountId;
	private String projectId;
	private UUID configurationId;

	/**
	 * The no-argument constructor passes true, marking the entity as brand new; the other
	 * constructor lets the caller choose the flag.
	 */
	public UserProjectGlobalConf() {
		super(true);
	}

	public UserProjectGlobalConf(boolean brandNew) {
		super(brandNew);
	}

	public UUID getAccountId() {
		return accountId;
	}

	public void setAccountId(UUID accountId) {
		this.accountId = accountId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public UUID getConfigurationId() {
		return configurationId;
	}

	public void setConfigurationId(UUID configurationId) {
		this.configurationId = configurationId;
	}

	@Override
	public UserProjectGlobalConfID getId() {
		// A new ID object is built on each call from the current fields, so changing the account
		// or project changes the identity; with either field null the ID carries that null.
		return new UserProjectGlobalConfID(accountId, projectId);
	}

}
