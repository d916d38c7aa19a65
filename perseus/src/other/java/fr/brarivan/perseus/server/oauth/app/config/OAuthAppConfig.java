/*
 * Spring configuration that builds the OAuth credentials filter and exposes the CSP header writer.
 * The filter is assembled from the app name and realm in the OAuth properties plus the injected
 * consumer service, token strategy and validator. Its servlet registration is turned off, so the
 * filter never runs on its own; it only acts where other configuration places it.
 */
package fr.brarivan.perseus.server.oauth.app.config;

import fr.brarivan.perseus.server.oauth.api.ITokenStrategy;
import fr.brarivan.perseus.server.oauth.app.servlet.CSPHeaderWriter;
import fr.brarivan.perseus.server.oauth.app.servlet.OAuthCredentialsFilter;
import fr.brarivan.perseus.server.oauth.config.OauthProperties;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthConsumerService;

import java.util.Objects;

import net.oauth.OAuthValidator;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.web.header.HeaderWriter;

@Configuration
public class OAuthAppConfig {
	
	private OauthProperties oauthProps;
	private IOAuthConsumerService oauthConsumerService;
	private ITokenStrategy  oauthTokenStrategy;
	private OAuthValidator oauthValidator;
	private CSPHeaderWriter cspHeaderWriter;

	/**
	 * All five collaborators are required, and a null one makes bean creation fail with
	 * NullPointerException.
	 */
	public OAuthAppConfig(OauthProperties oauthProps, IOAuthConsumerService oauthConsumerService, ITokenStrategy oauthTokenStrategy, OAuthValidator oauthValidator, CSPHeaderWriter cspHeaderWriter) {
		this.oauthProps = Objects.requireNonNull(oauthProps);
		this.oauthConsumerService = Objects.requireNonNull(oauthConsumerService);
		this.oauthTokenStrategy = Objects.requireNonNull(oauthTokenStrategy);
		this.oauthValidator = Objects.requireNonNull(oauthValidator);
		this.cspHeaderWriter = Objects.requireNonNull(cspHeaderWriter);
	}
	
	@Bean
	protected OAuthCredentialsFilter oauthCredentialsFilter() throws Exception {
		// The app name and realm are read from the properties once, when this bean is created.
		OAuthCredentialsFilter filter = new OAuthCredentialsFilter(oauthProps.getAppName(),
				oauthProps.getRealm(),
				oauthConsumerService,
				oauthTokenStrategy,
				oauthValidator);
		return filter;
	} 
	
	// Keeps the filter bean from being registered automatically in the servlet filter chain.
	@Bean
	protected FilterRegistrationBean<OAuthCredentialsFilter> registration(OAuthCredentialsFilter oauthCredentialsFilterInstance) {
		FilterRegistrationBean<OAuthCredentialsFilter> registration = 
				new FilterRegistrationBean<OAuthCredentialsFilter>(oauthCredentialsFilterInstance);
		// The filter bean itself stays in the context, so it can still be injected wherever the
		// filter is meant to run.
		registration.setEnabled(Boolean.FALSE);
		return registration;
	}
	
	/**
	 * Publishes the injected CSPHeaderWriter under the HeaderWriter type, so code asking for a
	 * HeaderWriter bean receives this instance.
	 */
	@Bean
	HeaderWriter cspHeaderWriter() {
		return cspHeaderWriter;
	}
}
