package fr.brarivan.perseus.server.app.services;

import fr.brarivan.perseus.server.app.data.UIExtension;

import java.util.List;

/**
 * Gives the UI extensions configured for a location of the client.
 */
public interface IUIExtensionService {

	List<UIExtension> getUIExtensions(String location);

}
