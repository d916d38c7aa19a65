package fr.brarivan.perseus.server.oslc;

/**
 * What an OSLC service provider shows of a project: its id and its name.
 */
public class ServiceProviderInfo {

	private String serviceProviderId;

	private String name;

	public String getServiceProviderId() {
		return this.serviceProviderId;
	}

	public void setServiceProviderId(String serviceProviderId) {
		this.serviceProviderId = serviceProviderId;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
