/*
 * Assembles the test context by hand: component scanning over the listed server, OCP and Sirius
 * packages, configuration properties bound under three roots, and auto-configuration without the
 * Sirius web starter. Each excluded class is dropped from the scan together with every class
 * assignable to it, and the start class PerseusServerApplication is among them. The one bean
 * declared here takes the place that the excluded authorization manager leaves empty.
 */
package fr.brarivan.perseus.server.app;

import fr.brarivan.ocp.application.license.services.Qsdfegrthyjngbfqv;
import fr.brarivan.ocp.infrastructure.security.CspNonceFilter;
import fr.brarivan.ocp.infrastructure.security.OCPUsernamePasswordUserService;
import fr.brarivan.ocp.infrastructure.security.SecurityConfiguration;
import fr.brarivan.ocp.license.validator.LicenseStartupCheck;
import fr.brarivan.ocp.license.validator.api.OoOoOoOoOoOo;
import fr.brarivan.ocp.license.validator.starter.LicenseValidatorWebConfiguration;

import org.eclipse.sirius.components.collaborative.handlers.GetRepresentationDescriptionEventHandler;
import org.eclipse.sirius.components.core.graphql.datafetchers.EditingContextRepresentationDataFetcher;
import org.eclipse.sirius.web.application.editingcontext.services.EditingContextDispatcher;
import org.eclipse.sirius.web.application.representation.controllers.EditingContextRepresentationsDataFetcher;
import org.eclipse.sirius.web.application.studio.services.StudioWorkbenchConfigurationProvider;
import org.eclipse.sirius.web.starter.SiriusWebStarterConfiguration;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.security.authorization.AuthenticatedAuthorizationManager;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;

/**
 * The server's context for tests, begun behind the licence check: the start class's configuration, less the check's
 * runner ({@link LicenseStartupCheck}) and the check's authorization manager (declared by the validator's
 * {@code configuration.SecurityConfiguration}, which {@link LicenseValidatorWebConfiguration} would scan again). In the
 * manager's place the routes it guards only ask for an authenticated user; the licence validator is never asked.
 */
@SpringBootConfiguration
@EnableAutoConfiguration(exclude = SiriusWebStarterConfiguration.class)
@ConfigurationPropertiesScan({ "fr.brarivan.ocp", "org.eclipse.sirius", "fr.brarivan.perseus.server" })
@ComponentScan(basePackages = { "fr.brarivan.perseus.server", "fr.brarivan.ocp.domain",
		"fr.brarivan.ocp.application", "fr.brarivan.ocp.infrastructure", "fr.brarivan.ocp.notifications",
		"org.eclipse.sirius.components", "org.eclipse.sirius.web.domain",
		"org.eclipse.sirius.web.application", "org.eclipse.sirius.web.infrastructure",
		"fr.brarivan.ocp.license" }, excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = {
				SecurityConfiguration.class, EditingContextRepresentationsDataFetcher.class,
				EditingContextRepresentationDataFetcher.class, GetRepresentationDescriptionEventHandler.class,
				EditingContextDispatcher.class, StudioWorkbenchConfigurationProvider.class,
				Qsdfegrthyjngbfqv.class, CspNonceFilter.class, OCPUsernamePasswordUserService.class,
				PerseusServerApplication.class, LicenseStartupCheck.class, LicenseValidatorWebConfiguration.class,
				fr.brarivan.ocp.license.validator.configuration.SecurityConfiguration.class
		}))
public class PerseusTestApplication {

	// The return type, not the method name, decides what this bean stands in for: it is injected
	// wherever an OoOoOoOoOoOo is required.
	@Bean
	OoOoOoOoOoOo authenticatedOnly() {
		// Grants access when the request's authentication is present, authenticated and not
		// anonymous; no role or other check is made.
		AuthenticatedAuthorizationManager<RequestAuthorizationContext> authenticated = AuthenticatedAuthorizationManager.authenticated();
		// A method reference fits because OoOoOoOoOoOo has a single abstract method taking what
		// authorize takes, the authentication supplier and the request context, so each call goes
		// straight to the manager.
		return authenticated::authorize;
	}

}
