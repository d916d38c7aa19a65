/*
 * Presents one Jama friend as OSLC root services. Both the about value and the single catalog URL
 * are derived from the friend's Jama server host. It exposes no resource properties and supplies
 * no OAuth provider lookup.
 */
package fr.brarivan.perseus.server.jama.oslc.discovery;

import fr.brarivan.perseus.server.jama.JamaUriUtils;
import fr.brarivan.perseus.server.jama.JamaUtils;
import fr.brarivan.perseus.server.oauth.api.IOAuthServiceProviderLookup;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oslc.api.IOslcRootServices;
import fr.brarivan.perseus.server.oslc.discovery.ServiceProviderCatalogDescriptor;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class JamaRootServices implements IOslcRootServices {
	private final IOAuthFriend friend;

	public JamaRootServices(IOAuthFriend friend) {
		this.friend = Objects.requireNonNull(friend);
	}

	@Override
	public String getAbout() {
		return JamaUtils.getJamaServerHost(friend);
	}

	@Override
	public Collection<ServiceProviderCatalogDescriptor> getCatalogDescriptors() {
		// Exactly one catalog descriptor is returned; besides the catalog URL it carries an empty
		// relative URI and two empty lists.
		return List.of(
				new ServiceProviderCatalogDescriptor(URI.create(JamaUriUtils.createCatalogURL(JamaUtils.getJamaServerHost(friend))),
						URI.create(""), List.of(), List.of())
				);
	}

	@Override
	public Optional<String> getResourceProperty(String ns, String localName) {
		// Every namespace and local name yields empty, since no extra properties are published.
		return Optional.empty();
	}

	@Override
	public IOAuthServiceProviderLookup getOAuthServiceProviderLookup() {
		// Returns null rather than a lookup object.
		return null;
	}

}
