/*
 * Publishes the local projects as OSLC Architecture Management service providers and discovers
 * service providers on a remote server. Locally, each project in the project repository becomes
 * one service provider, and the catalog lists one such provider per project. The provider's query,
 * selection dialog, details and OAuth URIs are built from the OSLC URI builder factory and the URI
 * provider. Remotely, a rootservices document is read and each catalog it names is looked up. The
 * providers those catalogs list are then gathered, any untitled entry is fetched in full, and the
 * method blocks until it has the full list.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.oslc.ServiceProviderInfo;
import fr.brarivan.perseus.server.oslc.api.IOslcLookup;
import fr.brarivan.perseus.server.oslc.api.IOslcRootServices;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.api.LookupException;
import fr.brarivan.perseus.server.oslc.api.graphql.GetServiceProvidersInput;
import fr.brarivan.perseus.server.oslc.discovery.ServiceProviderCatalogDescriptor;
import fr.brarivan.perseus.server.oslc.rdf.JfsProcDecorator;
import fr.brarivan.perseus.server.oslc.rdf.oslc.am.OslcAM;
import fr.brarivan.perseus.server.oslc.rdf.oslc.config.OslcConfig;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.Dialog;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.OAuthConfiguration;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.QueryCapability;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.Service;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProvider;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProviderCatalog;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.boundedcontexts.project.repositories.IProjectRepository;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriBuilderFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
public final class ServiceProviderCatalogService {
	public static final String PARAM_PROJECT_ID = "projectId";

	private final UriBuilderFactory uriBuilderFactory;

	private final IUriProvider oslcUriProvider;

	private final IOslcRootServices.Provider rootServicesProvider;

	private final IOslcLookup oslcLookup;

	private final IProjectRepository projectRepo;

	public ServiceProviderCatalogService(IProjectRepository projectRepo,
			@Qualifier("oslcUriBuilderFactory") UriBuilderFactory uriBuilderFactory, IUriProvider oslcUriProvider,
			IOslcRootServices.Provider rootServicesProvider, IOslcLookup oslcLookup) {
		this.projectRepo = Objects.requireNonNull(projectRepo);
		this.uriBuilderFactory = Objects.requireNonNull(uriBuilderFactory);
		this.oslcUriProvider = Objects.requireNonNull(oslcUriProvider);
		this.rootServicesProvider = Objects.requireNonNull(rootServicesProvider);
		this.oslcLookup = Objects.requireNonNull(oslcLookup);
	}

	/**
	 * Example: with two projects the catalog holds two service providers, each carrying the same
	 * three OAuth endpoints as the catalog itself.
	 */
	public ServiceProviderCatalog getServiceProviderCatalog() {
		ServiceProviderCatalog catalog = this.createCatalog();
		catalog.addDomain("http://open-services.net/ns/am#");
		this.loadServiceProviders(catalog);
		return catalog;
	}

	public ServiceProvider getServiceProvider(String projectId) {
		Optional<ServiceProviderInfo> info = this.findServiceProviderInfo(projectId);
		// Returns null, not an empty value, when no project has this id. The provider's about URI
		// is the same one the catalog lists for that project.
		return info.map(spi -> {
			ServiceProvider result = new ServiceProvider(
					oslcUriProvider.getURI(projectId, IUriProvider.UriKind.SERVICE_PROVIDER));
			this.loadServiceProvider(spi, result);
			return result;
		}).orElse(null);
	}

	public Optional<ServiceProviderInfo> findServiceProviderInfo(String projectId) {
		return this.projectRepo.findById(projectId).map(this::projectToServiceProviderInfo);
	}

	public List<ServiceProvider> getServiceProviders(GetServiceProvidersInput input, IRdfRestClient rdfRestClient)
			throws IOException {

		// 1. load the root services
		IOslcRootServices rootServices = this.rootServicesProvider.getRootServices(new URL(input.rootServicesURI()));

		// 2. fetch all ServiceProviderCatalog asynchronously
		Flux<ServiceProviderCatalogDescriptor> catalogFlux = this.asyncLoadAllCatalogs(rootServices, rdfRestClient);

		// 3. "load" all Service Providers.
		// If a Service Provider in a Catalog has no title, then we fetch the SP
		// and append it to a list of SP.
		Flux<ServiceProvider> serviceProviderFlux = catalogFlux
				.flatMap(catalog -> Flux.fromIterable(catalog.getServiceProviders()))
				.flatMap(sp -> {
					try {
						// The lookup runs inside the flatMap callback, so its result or error is
						// already known when the Mono is made. A LookupException or
						// AuthenticationRequired becomes Mono.error so that it can travel through
						// the flux.
						return Mono.just(sp.getTitle() != null ? sp
								: this.oslcLookup.lookupServiceProvider(rdfRestClient, sp.getAbout().toString()));
					} catch (LookupException | AuthenticationRequired e) {
						return Mono.error(e);
					}
				});

		// 4. aggregate
		return serviceProviderFlux.collectList().block();
	}

	/**
	 * Tells a configuration-management catalog from the others by whether its declared domains
	 * include the OSLC Config namespace.
	 */
	public boolean isOslcConfigCatalog(ServiceProviderCatalogDescriptor catalog) {
		return catalog.getDomains().contains(OslcConfig.NS_URI);
	}

	private Flux<ServiceProviderCatalogDescriptor> asyncLoadAllCatalogs(IOslcRootServices rootServices,
			IRdfRestClient rdfRestClient) {
		// fetch all ServiceProviderCatalog
		return Flux.fromIterable(rootServices.getCatalogDescriptors())
				.flatMap(catalogDescriptor -> this.asyncLookupServiceProviderCatalog(rdfRestClient,
						catalogDescriptor.getAbout().toString()));
	}

	private Mono<ServiceProviderCatalogDescriptor> asyncLookupServiceProviderCatalog(IRdfRestClient rdfRestClient,
			String url) {
		try {
			// Any exception from the lookup is carried in the Mono instead of being thrown. A
			// failing catalog therefore ends the combined flux with that error rather than
			// breaking the step that builds it.
			var result = this.oslcLookup.lookupCatalog(rdfRestClient, url);
			return Mono.just(result);
		} catch (Exception e) {
			return Mono.error(e);
		}
	}

	private ServiceProviderCatalog createCatalog() {
		// The path is resolved against the base of the oslc-qualified builder factory, and the
		// same factory builds the OAuth, query and dialog URIs below.
		URI catalogURI = this.uriBuilderFactory.builder().path("/oslc/catalog").build();
		ServiceProviderCatalog catalog = new ServiceProviderCatalog(catalogURI);
		catalog.setTitle("Service Provider Catalog");
		catalog.setDescription("");

		OAuthConfiguration oauthConfig = catalog.addOAuthConfiguration();
		this.populateOAuthConfig(oauthConfig);
		return catalog;
	}

	private void populateOAuthConfig(OAuthConfiguration oauthConfig) {
		// Called for the catalog and for every provider, so all of them advertise the same
		// request-token, authorize and access-token endpoints.
		oauthConfig.setOauthRequestTokenURI(
				this.uriBuilderFactory.builder().path("/oauth/request/token").build());
		oauthConfig.setAuthorizationURI(
				this.uriBuilderFactory.builder().path("/authorize/oauth").build());
		oauthConfig.setOauthAccessTokenURI(
				this.uriBuilderFactory.builder().path("/oauth/request/accessToken").build());
	}

	public List<ServiceProviderInfo> getServiceProviderInfos() {
		// Lists every project the repository returns, in its order, mapping only the name and id.
		return this.projectRepo.findAll().stream().map(this::projectToServiceProviderInfo).toList();
	}

	private ServiceProviderInfo projectToServiceProviderInfo(Project proj) {
		ServiceProviderInfo info = new ServiceProviderInfo();
		info.setName(proj.getName());
		info.setServiceProviderId(proj.getId());
		return info;
	}

	private void loadServiceProviders(ServiceProviderCatalog catalog) {
		for (ServiceProviderInfo info : getServiceProviderInfos()) {
			// The about URI comes from the URI provider, so it matches the one getServiceProvider
			// gives for the same project.
			URI aboutURI = this.oslcUriProvider.getURI(info.getServiceProviderId(),
					IUriProvider.UriKind.SERVICE_PROVIDER);
			ServiceProvider sp = catalog.addServiceProvider(aboutURI.toString());
			this.loadServiceProvider(info, sp);
		}
	}

	private void loadServiceProvider(ServiceProviderInfo info, ServiceProvider sp) {
		sp.setTitle(info.getName());
		// Example: a project named Demo with id P gets the description "Demo (id: P)", the
		// identifier P and the query base /oslc/model/P/q.
		sp.setDescription(String.format("%s (id: %s)", info.getName(), info.getServiceProviderId()));
		sp.setIdentifier(info.getServiceProviderId().toString());
		sp.addDetails(this.oslcUriProvider.getURI(info.getServiceProviderId(), IUriProvider.UriKind.DETAILS));

		OAuthConfiguration oauthConfig = sp.addOAuthConfiguration();
		this.populateOAuthConfig(oauthConfig);

		// create 1 service for product Architecture Model
		Service service = sp.addService();
		service.setDomain(URI.create("http://open-services.net/ns/am#"));

		// add query capability
		QueryCapability qc = service.addQueryCapability();
		qc.setQueryBase(
				this.uriBuilderFactory.builder().path("/oslc/model/{projectId}/q")
						.build(info.getServiceProviderId()));
		qc.addResourceType(OslcAM.TypesURI.RESOURCE);
		qc.setTitle(info.getName());
		qc.setLabel("Query Model Elements");
		qc.addUsage("http://open-services.net/ns/core#default");

		// add selection dialog
		Dialog dlg = service.addSelectionDialog();
		// The {projectId} template variable is filled positionally with the project id, both here
		// and in the query base above.
		dlg.setDialog(this.uriBuilderFactory.builder().path("/projects/search/{projectId}")
				.build(info.getServiceProviderId()));
		dlg.setHintHeight("800px");
		dlg.setHintWidth("1024px");
		dlg.setLabel("Select Model Element");
		dlg.setTitle(info.getName());
		dlg.addResourceType(OslcAM.TypesURI.RESOURCE);

		// add jfs:procedureDecorator
		JfsProcDecorator dec = new JfsProcDecorator(sp.getResource());
		// add jfs:globalConfigurationAware
		dec.setGlobalConfigurationAware("compatible");
	}
}
