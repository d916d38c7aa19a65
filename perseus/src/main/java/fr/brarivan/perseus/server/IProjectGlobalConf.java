/*
 * Entity holding only a project identifier.
 */
package fr.brarivan.perseus.server;

public interface IProjectGlobalConf {

	String getProjectId();

	void setProjectId(String projectId);

}
