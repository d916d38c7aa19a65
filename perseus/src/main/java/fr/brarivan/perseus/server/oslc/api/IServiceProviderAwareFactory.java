package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProvider;
import fr.brarivan.perseus.server.oslc.resources.ModelObjectResourceProvider;

/**
 * Helper {@code interface} that provides both a {@link ModelObjectResourceProvider} and the corresponding
 * {@link ServiceProvider}.
 */
public interface IServiceProviderAwareFactory {

	/**
	 * Resource provider paired with the service provider below.
	 */
	public ModelObjectResourceProvider getModelObjectResourceProvider();
	
	/**
	 * Descriptor matching the provider above.
	 */
	public ServiceProvider getServiceProvider();
}
