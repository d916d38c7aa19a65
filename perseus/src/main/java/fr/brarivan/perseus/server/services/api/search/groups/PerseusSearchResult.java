package fr.brarivan.perseus.server.services.api.search.groups;

import fr.brarivan.perseus.server.services.api.search.ModelObjectSearchResult;

import graphql.relay.Connection;

import java.util.List;

/**
 * Result of a search in a project (Project.search): either one page of matching model objects, or,
 * when grouping was asked, the counts of matches per group.
 */
public class PerseusSearchResult {

	private Connection<ModelObjectSearchResult> results;
	private List<ResultGroup> resultGroups;

	public PerseusSearchResult() {
	}

	public PerseusSearchResult(Connection<ModelObjectSearchResult> results) {
		this.results = results;
	}

	public Connection<ModelObjectSearchResult> getResults() {
		return results;
	}

	public List<ResultGroup> getResultGroups() {
		return resultGroups;
	}

	public void setResultGroups(List<ResultGroup> resultGroups) {
		this.resultGroups = resultGroups;
	}

}
