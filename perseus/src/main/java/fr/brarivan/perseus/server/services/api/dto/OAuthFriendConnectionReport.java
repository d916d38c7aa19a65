/*
 * Holds the list of project names reported for an OAuth friend connection, set at construction and
 * replaceable later through the setter.
 */
package fr.brarivan.perseus.server.services.api.dto;

import java.util.List;

/**
 * An OAuth friend connection report. Lists the associated project's names.
 * 
 */
public final class OAuthFriendConnectionReport {
	
	private List<String> associatedProjectNames;

	public OAuthFriendConnectionReport(List<String> associatedProjectNames) {
		this.associatedProjectNames = associatedProjectNames;
	}

	public List<String> getAssociatedProjectNames() {
		return associatedProjectNames;
	}
	
	public void setAssociatedProjectNames(List<String> associatedProjectNames) {
		this.associatedProjectNames = associatedProjectNames;
	}
}
