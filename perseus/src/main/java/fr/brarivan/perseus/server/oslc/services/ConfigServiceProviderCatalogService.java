/*
 * Builds the OSLC configuration management discovery documents: a catalog listing one service
 * provider per known project, and the single provider for one project. Both paths take project
 * data from ServiceProviderCatalogService and fill each provider through loadServiceProvider. A
 * catalog entry and a standalone provider therefore share the same title, details link, OAuth
 * endpoints, selection dialogs and global configuration flag. Every URI comes from the
 * oslcUriBuilderFactory.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.oslc.ServiceProviderInfo;
import fr.brarivan.perseus.server.oslc.rdf.JfsProcDecorator;
import fr.brarivan.perseus.server.oslc.rdf.oslc.config.OslcConfig;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.Dialog;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.OAuthConfiguration;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.Service;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProvider;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProviderCatalog;

import java.net.URI;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriBuilderFactory;

@Component
public final class ConfigServiceProviderCatalogService {

    /**
     * Name of the project id URI template variable, matching the {projectId} placeholder in the
     * paths built below.
     */
    public static final String PARAM_PROJECT_ID = "projectId";

    /**
     * Source of the known projects; both the catalog and the single-provider path read from it.
     */
    @Autowired
    private ServiceProviderCatalogService serviceProviderCatalogService;

    /**
     * Every catalog, provider, OAuth and dialog URI is built from a fresh builder() of this
     * factory.
     */
    @Autowired
    @Qualifier("oslcUriBuilderFactory")
    private UriBuilderFactory uriBuilderFactory;

    /**
     * Supplies the DETAILS URI that each provider links to for its project.
     */
    @Autowired
    private IUriProvider oslcUriProvider;

    /**
     * Create the configuration management ServiceProviderCatalog.
     *
     * @return the catalog
     */
    public ServiceProviderCatalog getServiceProviderCatalog() {
        // The catalog's own URI, title and OAuth endpoints are set before any provider is added.
        final ServiceProviderCatalog catalog = createCatalog();

        catalog.addDomain("http://open-services.net/ns/config#");

        // Adds one provider per project; with no projects the catalog keeps only its domain and
        // OAuth configuration.
        this.loadServiceProviders(catalog);
        return catalog;
    }

    /**
     * Create the ServiceProvider for the given project id.
     *
     * @param projectId
     *            the project id
     * @return the service provider, or null if the project is unknown
     */
    public ServiceProvider getServiceProvider(String projectId) {
        // An unknown id yields an empty Optional, which the orElse below turns into null.
        final Optional<ServiceProviderInfo> info = serviceProviderCatalogService.findServiceProviderInfo(projectId);

        return info.map(spi -> {
            // The {projectId} placeholder is expanded with the given id, e.g. "p1" gives the path
            // /oslc/config/p1, the same pattern the catalog uses for its entries.
            final ServiceProvider result = new ServiceProvider(
                    uriBuilderFactory.builder().path("/oslc/config/{projectId}").build(projectId));

            this.loadServiceProvider(spi, result);

            return result;
        }).orElse(null);
    }

    /**
     * Create the empty ServiceProviderCatalog.
     *
     * @return the catalog
     */
    private ServiceProviderCatalog createCatalog() {

        final URI catalogURI = uriBuilderFactory.builder().path("/oslc/config/catalog").build();
        final ServiceProviderCatalog catalog = new ServiceProviderCatalog(catalogURI);

        catalog.setTitle("Configuration Management Catalog");
        catalog.setDescription("Perseus Configuration Management Catalog");

        // The catalog and every provider each get their own OAuth configuration, filled with the
        // same three endpoints.
        final OAuthConfiguration oauthConfig = catalog.addOAuthConfiguration();
        this.populateOAuthConfig(oauthConfig);

        return catalog;
    }

    /**
     * populate the config with data.
     *
     * @param oauthConfig
     *            the OAuth configuration to populate
     */
    private void populateOAuthConfig(OAuthConfiguration oauthConfig) {
        oauthConfig.setOauthRequestTokenURI(uriBuilderFactory.builder().path("/oauth/request/token").build());
        oauthConfig.setAuthorizationURI(uriBuilderFactory.builder().path("/authorize/oauth").build());
        oauthConfig.setOauthAccessTokenURI(uriBuilderFactory.builder().path("/oauth/request/accessToken").build());
    }

    private void loadServiceProviders(ServiceProviderCatalog catalog) {
        for (ServiceProviderInfo info : serviceProviderCatalogService.getServiceProviderInfos()) {
            // The provider's about URI is the project id expanded into the same path that
            // getServiceProvider uses.
            final URI aboutURI = uriBuilderFactory.builder().path("/oslc/config/{projectId}")
                    .build(info.getServiceProviderId());

            final ServiceProvider sp = catalog.addServiceProvider(aboutURI.toString());
            this.loadServiceProvider(info, sp);
        }
    }

    private void loadServiceProvider(ServiceProviderInfo info, ServiceProvider sp) {
        // The name serves as the title and starts the description, e.g. name "Alpha" with id 42
        // gives the description "Alpha (id: 42)".
        sp.setTitle(info.getName());

        sp.setDescription(String.format("%s (id: %s)", info.getName(), info.getServiceProviderId()));

        sp.setIdentifier(info.getServiceProviderId().toString());
        sp.addDetails(oslcUriProvider.getURI(info.getServiceProviderId(), IUriProvider.UriKind.DETAILS));

        final OAuthConfiguration oauthConfig = sp.addOAuthConfiguration();
        this.populateOAuthConfig(oauthConfig);

        final Service service = sp.addService();
        service.setDomain(URI.create("http://open-services.net/ns/config#"));

        // The first selection dialog picks configurations of the project; its 800px hints and
        // project-name title are repeated for the component dialog.
        Dialog dlg = service.addSelectionDialog();
        dlg.setDialog(uriBuilderFactory.builder().path("/projects/configs/{projectId}")
                .build(info.getServiceProviderId()));
        dlg.setHintHeight("800px");
        dlg.setHintWidth("800px");
        dlg.setLabel("Select Configuration");
        dlg.setTitle(info.getName());
        dlg.addResourceType(OslcConfig.TypesURI.CONFIGURATION);

        dlg = service.addSelectionDialog();
        dlg.setDialog(
                uriBuilderFactory.builder().path("/projects/components/{projectId}").build(info.getServiceProviderId()));
        dlg.setHintHeight("800px");
        dlg.setHintWidth("800px");
        dlg.setLabel("Select Component");
        dlg.setTitle(info.getName());
        dlg.addResourceType(OslcConfig.TypesURI.COMPONENT);

        // The decorator wraps the provider's underlying resource and sets its global configuration
        // awareness to "compatible".
        final JfsProcDecorator dec = new JfsProcDecorator(sp.getResource());
        dec.setGlobalConfigurationAware("compatible");
    }
}
