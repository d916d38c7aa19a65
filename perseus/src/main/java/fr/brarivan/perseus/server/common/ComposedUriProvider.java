/*
 * Chains URI providers and answers with the first one, in the order they were added, that accepts
 * the given object and kind.
 */
package fr.brarivan.perseus.server.common;

import fr.brarivan.perseus.server.common.services.api.IUriProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ComposedUriProvider implements IUriProvider {

	private List<IUriProvider> providers = new ArrayList<>();

	@Override
	public URI getURI(Object object, UriKind kind) {
		// Throws IllegalArgumentException when no registered provider handles the object and kind,
		// for example while the list is still empty.
		return providers.stream().filter(p -> p.canHandle(object, kind)).findFirst()
				.map(p -> p.getURI(object, kind))
				.orElseThrow(IllegalArgumentException::new);
	}

	@Override
	public boolean canHandle(Object object, UriKind kind) {
		return providers.stream().anyMatch(p -> p.canHandle(object, kind));
	}
	
	public ComposedUriProvider with(IUriProvider delegate) {
		providers.add(delegate);
		return this;
	}

}
