/*
 * Passes the location straight to the UI extension cache and returns its list as is, with no
 * checking or copying. What an unknown location yields is therefore up to the cache.
 */
package fr.brarivan.perseus.server.app.services;

import fr.brarivan.perseus.server.app.configuration.UIExtensionCache;
import fr.brarivan.perseus.server.app.data.UIExtension;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Serves the UI extensions of a location from the {@link UIExtensionCache}.
 */
@Service
public class UIExtensionService implements IUIExtensionService {

	private final UIExtensionCache uiExtensionCache;

	public UIExtensionService(UIExtensionCache uiExtensionCache) {
		this.uiExtensionCache = Objects.requireNonNull(uiExtensionCache);
	}

	@Override
	public List<UIExtension> getUIExtensions(String location) {
		return this.uiExtensionCache.get(location);
	}

}
