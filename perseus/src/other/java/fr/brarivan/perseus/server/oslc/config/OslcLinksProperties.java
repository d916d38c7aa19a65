/*
 * Bean holding a single int, fetchTimeoutSec, bound as the links group of OslcProperties.
 */
package fr.brarivan.perseus.server.oslc.config;

public class OslcLinksProperties {
	private int fetchTimeoutSec;

	public int getFetchTimeoutSec() {
		return fetchTimeoutSec;
	}

	public void setFetchTimeoutSec(int fetchTimeout) {
		this.fetchTimeoutSec = fetchTimeout;
	}
}
