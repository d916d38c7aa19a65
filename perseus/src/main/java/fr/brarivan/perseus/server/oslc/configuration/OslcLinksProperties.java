/*
 * Bean for the links settings nested under the OSLC properties: one fetch timeout, in seconds.
 */
package fr.brarivan.perseus.server.oslc.configuration;

public class OslcLinksProperties {
	
	private int fetchTimeoutSec;

	public int getFetchTimeoutSec() {
		return fetchTimeoutSec;
	}

	public void setFetchTimeoutSec(int fetchTimeout) {
		this.fetchTimeoutSec = fetchTimeout;
	}
	

}
