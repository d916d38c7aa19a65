package fr.brarivan.perseus.server.app;

import fr.brarivan.ocp.application.license.services.Qsdfegrthyjngbfqv;
import fr.brarivan.ocp.infrastructure.security.CspNonceFilter;
import fr.brarivan.ocp.infrastructure.security.OCPUsernamePasswordUserService;
import fr.brarivan.ocp.infrastructure.security.SecurityConfiguration;
import fr.brarivan.ocp.license.userkey.generator.O;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import org.eclipse.sirius.components.collaborative.handlers.GetRepresentationDescriptionEventHandler;
import org.eclipse.sirius.components.core.graphql.datafetchers.EditingContextRepresentationDataFetcher;
import org.eclipse.sirius.web.application.editingcontext.services.EditingContextDispatcher;
import org.eclipse.sirius.web.application.representation.controllers.EditingContextRepresentationsDataFetcher;
import org.eclipse.sirius.web.application.studio.services.StudioWorkbenchConfigurationProvider;
import org.eclipse.sirius.web.starter.SiriusWebStarterConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

/**
 * Sirius Web's own starter configuration is left out, and the listed beans are kept out of the
 * scan so that they are not registered from their own packages.
 */
@SpringBootApplication(exclude = SiriusWebStarterConfiguration.class)
@ConfigurationPropertiesScan({ "fr.brarivan.ocp", "org.eclipse.sirius", "fr.brarivan.perseus.server" })
@ComponentScan(basePackages = { "fr.brarivan.perseus.server", "fr.brarivan.ocp.domain",
		"fr.brarivan.ocp.application", "fr.brarivan.ocp.infrastructure", "fr.brarivan.ocp.notifications",
		"org.eclipse.sirius.components", "org.eclipse.sirius.web.domain",
		"org.eclipse.sirius.web.application", "org.eclipse.sirius.web.infrastructure",
		"fr.brarivan.ocp.license" }, excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = {
				SecurityConfiguration.class, EditingContextRepresentationsDataFetcher.class,
				EditingContextRepresentationDataFetcher.class, GetRepresentationDescriptionEventHandler.class,
				EditingContextDispatcher.class, StudioWorkbenchConfigurationProvider.class,
				Qsdfegrthyjngbfqv.class, CspNonceFilter.class, OCPUsernamePasswordUserService.class
		}))
public class PerseusServerApplication {

	private static final Logger LOG = LoggerFactory.getLogger(PerseusServerApplication.class);

	private static final String ENVVAR_HTTP_PROXY = "HTTP_PROXY";

	private static final String ENVVAR_HTTPS_PROXY = "HTTPS_PROXY";

	private static final String ENVVAR_NO_PROXY = "NO_PROXY";

	private static final String SYSTEM_HTTP_PROXY_HOST = "http.proxyHost";

	private static final String SYSTEM_HTTP_PROXY_PORT = "http.proxyPort";

	private static final String SYSTEM_HTTPS_PROXY_HOST = "https.proxyHost";

	private static final String SYSTEM_HTTPS_PROXY_PORT = "https.proxyPort";

	private static final String SYSTEM_NON_PROXY_HOSTS = "http.nonProxyHosts";

	public static void main(String[] args) {
		// The shutdown hook prints a fingerprint by running O.main with no arguments; it runs on
		// every shutdown, not only after a license failure.
		SpringApplication.getShutdownHandlers().add(() -> {
			System.out.println(
					"In case of an 'Invalid license' message, please request a license by sending an e-mail to registration@licensing.example with the following fingerprint:");
			O.main(new String[0]);
		});

		// Proxy settings must become system properties before SpringApplication.run, so that HTTP
		// clients created during startup already see them.
		setSystemPropertiesFromEnv(ENVVAR_HTTP_PROXY, SYSTEM_HTTP_PROXY_HOST, SYSTEM_HTTP_PROXY_PORT);
		setSystemPropertiesFromEnv(ENVVAR_HTTPS_PROXY, SYSTEM_HTTPS_PROXY_HOST, SYSTEM_HTTPS_PROXY_PORT);
		var env = System.getenv();
		// As with the proxy variables, the upper case NO_PROXY name wins over the lower case one
		// when both are set.
		String envNoProxy = Optional.ofNullable(env.get(ENVVAR_NO_PROXY)).orElseGet(() -> env.get(ENVVAR_NO_PROXY.toLowerCase()));
		// A property already given on the command line is never overwritten by the environment.
		// The value is copied verbatim, so separator conversion is left to whoever sets it.
		if (envNoProxy != null && System.getProperty(SYSTEM_NON_PROXY_HOSTS) == null) {
			System.setProperty(SYSTEM_NON_PROXY_HOSTS, envNoProxy);
		}

		SpringApplication.run(PerseusServerApplication.class, args);
	}

	/**
	 * Read the value of the given env variable and, if set, set it as value of the given system properties. Supports
	 * specification of the variable either in upper or lower case. Host and port are read from the environment
	 * variable set as a URL.
	 * 
	 * @param envVarProp
	 *            the name of the environment variable holding the proxy URL
	 * @param sysPropHost
	 *            the name of the system property for which the host should be set as value
	 * @param sysPropPort
	 *            the name of the system property for which the port should be set as value
	 */
	private static void setSystemPropertiesFromEnv(String envVarProp, String sysPropHost, String sysPropPort) {
		// Set proxy properties if provided in the environment
		final var env = System.getenv();
		// Check for both the upper and lower case env variable
		String envProxy = Optional.ofNullable(env.get(envVarProp)).orElseGet(() -> env.get(envVarProp.toLowerCase()));
		// The host property doubles as the "already configured" marker: if it is set, the port
		// property is left alone as well.
		if (envProxy != null && System.getProperty(sysPropHost) == null) {
			try {
				// Parse the full URL:
				URL httpProxyURL = new URL(envProxy);
				// Override with proxy host taken from env:
				System.setProperty(sysPropHost, httpProxyURL.getHost());
				// This logs the parsed host rather than the full environment value.
				if (LOG.isInfoEnabled()) {
					LOG.info(String.format("Setting System property '%s' to value '%s' as defined by environment variable '%s' or '%s'", sysPropHost, httpProxyURL.getHost(), envVarProp, envVarProp.toLowerCase()));
				}
				// Override with possible proxy port taken from env:
				if (httpProxyURL.getPort() > 0) {
					System.setProperty(sysPropPort, Integer.toString(httpProxyURL.getPort()));
					if (LOG.isInfoEnabled()) {
						LOG.info(String.format("Setting System property '%s' to value '%s' as defined by environment", sysPropPort,
								httpProxyURL.getPort()));
					}
				}
			} catch (MalformedURLException e) {
				// A value that cannot be parsed is only logged, and startup continues without that
				// proxy. A value without a scheme, such as "proxy:3128", ends up here.
				LOG.error(String.format("The environment variable '%s' (or '%s') is set with an invalid value '%s' that cannot be parsed as a URL", envVarProp, envVarProp.toLowerCase(), envProxy));
			}
		}
	}
}
