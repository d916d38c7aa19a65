/*
 * Relay connection of licenses that carries, beside the usual edges and page info, an activeCount
 * set at construction and exposed through its getter.
 */
package fr.brarivan.ocp.application.license.dto;

import graphql.relay.DefaultConnection;
import graphql.relay.Edge;
import graphql.relay.PageInfo;

import java.util.List;

public class LicensesConnection extends DefaultConnection<LicenseDTO> {

	private final long activeCount;

	public LicensesConnection(List<Edge<LicenseDTO>> edges, PageInfo pageInfo, long activeCount) {
		super(edges, pageInfo);
		this.activeCount = activeCount;
	}

	public long getActiveCount() {
		return this.activeCount;
	}

}
