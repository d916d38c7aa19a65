/*
 * Spring configuration that builds one OAuth credentials filter bean from the injected properties,
 * consumer service, token strategy and validator. It then wraps that bean in a disabled
 * registration, so Spring Boot does not add it to the servlet container's filter chain on its own
 * while it stays injectable elsewhere.
 */
package fr.brarivan.perseus.server.oauth.app.configuration;

import fr.brarivan.perseus.server.oauth.api.ITokenStrategy;
import fr.brarivan.perseus.server.oauth.app.servlet.OAuthCredentialsFilter;
import fr.brarivan.perseus.server.oauth.configuration.OauthProperties;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthConsumerService;

import java.util.Objects;

import net.oauth.OAuthValidator;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OAuthAppConfig {

	private final OauthProperties oauthProps;

	private final IOAuthConsumerService oauthConsumerService;

	private final ITokenStrategy oauthTokenStrategy;

	private final OAuthValidator oauthValidator;

	public OAuthAppConfig(OauthProperties oauthProps, IOAuthConsumerService oauthConsumerService,
			ITokenStrategy oauthTokenStrategy, OAuthValidator oauthValidator) {
		// Each dependency is checked at construction, so a missing one fails at startup with
		// NullPointerException rather than later inside the filter.
		this.oauthProps = Objects.requireNonNull(oauthProps);
		this.oauthConsumerService = Objects.requireNonNull(oauthConsumerService);
		this.oauthTokenStrategy = Objects.requireNonNull(oauthTokenStrategy);
		this.oauthValidator = Objects.requireNonNull(oauthValidator);
	}

	/**
	 * Oauth filter, to parse OAuth Authorization header and handle all the magic behind this.
	 */
	@Bean
	protected OAuthCredentialsFilter oauthCredentialsFilter() throws Exception {
		// App name and realm are read once, when the bean is created.
		return new OAuthCredentialsFilter(oauthProps.getAppName(), //
				oauthProps.getRealm(), oauthConsumerService, oauthTokenStrategy, oauthValidator);
	}

	/**
	 * Oauth filter needs to be declared as a bean, but its registration must be disabled.
	 * @param filter the IOC-provided OAuth Filter
	 */
	@Bean
	protected FilterRegistrationBean<OAuthCredentialsFilter> registration(OAuthCredentialsFilter filter) {
		FilterRegistrationBean<OAuthCredentialsFilter> registration = //
				new FilterRegistrationBean<>(filter);
		// Without this, Spring Boot would auto-register the filter bean for every request.
		registration.setEnabled(false);
		return registration;
	}

}
