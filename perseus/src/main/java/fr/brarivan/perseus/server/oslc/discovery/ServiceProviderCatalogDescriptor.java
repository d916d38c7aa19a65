/*
 * A read-only summary of a service provider catalog: its URI, its type, the domains it covers and
 * any service providers read from it. It is filled in through the Builder or the constructor.
 */
package fr.brarivan.perseus.server.oslc.discovery;

import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ServiceProviderCatalogDescriptor {

	private final URI about;

	private final URI type;

	private final List<URI> domains;

	private final List<ServiceProvider> serviceProviders;

	public ServiceProviderCatalogDescriptor(URI about, URI type, List<URI> domains,
			List<ServiceProvider> serviceProviders) {
		this.about = Objects.requireNonNull(about);
		this.type = Objects.requireNonNull(type);
		// unmodifiableList wraps rather than copies, so later changes to the passed list still
		// show through. A null list throws NullPointerException.
		this.domains = Collections.unmodifiableList(domains);
		this.serviceProviders = Collections.unmodifiableList(serviceProviders);
	}

	public URI getAbout() {
		return about;
	}

	public URI getType() {
		return type;
	}

	public List<URI> getDomains() {
		return domains;
	}

	public List<ServiceProvider> getServiceProviders() {
		return serviceProviders;
	}

	public static Builder builder(URI about) {
		return new Builder(about);
	}

	public static final class Builder {

		private final URI about;

		private URI type;

		private final List<URI> domains = new ArrayList<>();

		private List<ServiceProvider> serviceProviders = new ArrayList<>();

		private Builder(URI about) {
			this.about = Objects.requireNonNull(about);
		}

		public Builder withType(URI someType) {
			this.type = Objects.requireNonNull(someType);
			return this;
		}

		public Builder withServiceProvider(ServiceProvider serviceProvider) {
			this.serviceProviders.add(Objects.requireNonNull(serviceProvider));
			return this;
		}

		public Builder withDomain(URI domain) {
			this.domains.add(Objects.requireNonNull(domain));
			return this;
		}

		/**
		 * withType must have been called first, because the constructor rejects a null type;
		 * domains and providers may stay empty. The builder's own lists become the descriptor's
		 * backing lists.
		 */
		public ServiceProviderCatalogDescriptor build() {
			return new ServiceProviderCatalogDescriptor(about, type, domains, serviceProviders);
		}
	}
}
