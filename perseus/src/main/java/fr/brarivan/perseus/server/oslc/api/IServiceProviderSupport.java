package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProvider;

/**
 * Looks up factories for service provider descriptors; callers must handle a null answer.
 */
public interface IServiceProviderSupport {
	/**
	 * Returns an instance of {@link IServiceProviderAwareFactory} for the given {@link ServiceProvider descriptor}.
	 * Might be {@code null} if the given descriptor is not supported by the receiver.
	 */
	public IServiceProviderAwareFactory getServiceProviderAwareFactory(ServiceProvider provider);
}
