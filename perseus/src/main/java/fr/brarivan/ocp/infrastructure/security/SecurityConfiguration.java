/*
 * Builds the application's web security: one filter chain, plus beans for method-level permission
 * checks, the authenticated session strategy and remember-me. The filter chain reads switches for
 * CSRF and CSP, and takes header values from OCPSecurityConfigurationProperty. It then guards the
 * GraphQL, subscription and REST endpoints with the injected authorization manager and leaves
 * every other path open. OAuth2 login and JWT bearer authentication are switched on only when a
 * ClientRegistrationRepository bean exists. Login, logout and security failures answer with bare
 * HTTP status codes rather than redirects, so the client decides what to show.
 */
package fr.brarivan.ocp.infrastructure.security;

import fr.brarivan.ocp.application.initialization.api.IOCPPermissionEvaluator;
import fr.brarivan.ocp.application.security.services.api.ICspNonceFilter;
import fr.brarivan.ocp.infrastructure.security.configurationproperties.OCPSecurityConfigurationProperty;
import fr.brarivan.ocp.license.validator.api.OoOoOoOoOoOo;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.session.NullAuthenticatedSessionStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.header.HeaderWriterFilter;
import org.springframework.security.web.header.writers.CrossOriginEmbedderPolicyHeaderWriter;
import org.springframework.security.web.header.writers.CrossOriginOpenerPolicyHeaderWriter;
import org.springframework.security.web.header.writers.CrossOriginResourcePolicyHeaderWriter;
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter;
import org.springframework.session.security.web.authentication.SpringSessionRememberMeServices;

/**
 * Security configuration.
 * 
 */
@Configuration // NOSONAR
@EnableWebSecurity // NOSONAR
@EnableMethodSecurity // NOSONAR
@EnableConfigurationProperties(OCPSecurityConfigurationProperty.class)
public class SecurityConfiguration {

    /**
     * Holds the OAuth2 authorization request between the redirect to the provider and the
     * callback; it is handed to the authorization endpoint only when OAuth2 login is configured.
     */
    private final HttpCookieOAuth2AuthorizationRequestRepository httpCookieOAuth2AuthorizationRequestRepository;

    private final OidcUserService oicdUserService;

    private final OAuth2AuthenticationSuccessHandler oAuth2AuthenticationSuccessHandler;

    private final OAuth2AuthenticationFailureHandler oAuth2AuthenticationFailureHandler;

    private final ICspNonceFilter cspNonceFilter;

    private final Logger logger = LoggerFactory.getLogger(SecurityConfiguration.class);

    /**
     * Each dependency goes through requireNonNull, so a missing collaborator fails with a
     * NullPointerException while the context is built rather than at the first request.
     */
    public SecurityConfiguration(HttpCookieOAuth2AuthorizationRequestRepository httpCookieOAuth2AuthorizationRequestRepository, OidcUserService oicdUserService, OAuth2AuthenticationSuccessHandler oAuth2AuthenticationSuccessHandler, OAuth2AuthenticationFailureHandler oAuth2AuthenticationFailureHandler, ICspNonceFilter cspNonceFilter) {
        this.httpCookieOAuth2AuthorizationRequestRepository = Objects.requireNonNull(httpCookieOAuth2AuthorizationRequestRepository);
        this.oicdUserService = Objects.requireNonNull(oicdUserService);
        this.oAuth2AuthenticationSuccessHandler = Objects.requireNonNull(oAuth2AuthenticationSuccessHandler);
        this.oAuth2AuthenticationFailureHandler = Objects.requireNonNull(oAuth2AuthenticationFailureHandler);
        this.cspNonceFilter = Objects.requireNonNull(cspNonceFilter);
    }

    @Bean
    public SessionAuthenticationStrategy sessionAuthenticationStrategy() {
        // This strategy does nothing when a user authenticates: it neither changes the session id
        // nor limits concurrent sessions.
        return new NullAuthenticatedSessionStrategy();
    }
    
    @Bean
    public MethodSecurityExpressionHandler methodSecurityExpressionHandler(IOCPPermissionEvaluator permissionEvaluator) {
        // Makes hasPermission expressions in method security annotations delegate to the injected
        // permission evaluator instead of the default one, which denies every check.
        DefaultMethodSecurityExpressionHandler expressionHandler = new DefaultMethodSecurityExpressionHandler();
        expressionHandler.setPermissionEvaluator(permissionEvaluator);
        return expressionHandler;
    }

    @Bean
    public SpringSessionRememberMeServices rememberMeServices() {
        SpringSessionRememberMeServices rememberMeServices = new SpringSessionRememberMeServices();
        // With alwaysRemember set, the extended session lifetime is applied on every successful
        // login, whether or not the request carries a remember-me parameter.
        rememberMeServices.setAlwaysRemember(true);
        return rememberMeServices;
    }

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http, Optional<ClientRegistrationRepository> optionalClientRegistrationRepository,
            OoOoOoOoOoOo authorizationManager, @Value("${ocp.security.csrf.enabled:true}") boolean enableCsrf,
            @Value("${ocp.security.csp.enabled:true}") boolean enableCsp, OCPSecurityConfigurationProperty securityConfigurationProperty) throws Exception {
        // CSRF protection stays on unless ocp.security.csrf.enabled is false; the
        // single-page-application mode keeps the token in a cookie readable by script and accepts
        // it back in a request header.
        if (enableCsrf) {
            http.csrf((csrf) -> csrf.spa());
        } else {
            http.csrf((csrf) -> csrf.disable());
        }
        // Enables CORS handling with the CORS settings found in the application context.
        http.cors(Customizer.withDefaults());
        // Each header value comes from the configuration properties as text and is converted to
        // the matching Spring Security policy constant, so changing a property changes that header
        // on every response.
        http.headers((headers) -> {
            headers.referrerPolicy((configuration) -> configuration.policy(
                    ReferrerPolicyHeaderWriter.ReferrerPolicy.get(securityConfigurationProperty.referrerPolicy())));
            headers.permissionsPolicyHeader((configuration) -> configuration.policy(securityConfigurationProperty.permissionsPolicy()));
            headers.crossOriginEmbedderPolicy((configuration) -> configuration.policy(
                    CrossOriginEmbedderPolicyHeaderWriter.CrossOriginEmbedderPolicy.from(securityConfigurationProperty.crossOriginEmbedderPolicy())));
            headers.crossOriginOpenerPolicy((configuration) -> configuration.policy(
                    CrossOriginOpenerPolicyHeaderWriter.CrossOriginOpenerPolicy.from(securityConfigurationProperty.crossOriginOpenerPolicy())));
            headers.crossOriginResourcePolicy((configuration) -> configuration.policy(
                    CrossOriginResourcePolicyHeaderWriter.CrossOriginResourcePolicy.from(securityConfigurationProperty.crossOriginResourcePolicy())));
        });
        // Registering the nonce filter right after HeaderWriterFilter runs it once the standard
        // headers are written; when ocp.security.csp.enabled is false the filter is left out
        // entirely.
        if (enableCsp) {
            http.addFilterAfter(cspNonceFilter, HeaderWriterFilter.class);
        }

        http.authorizeHttpRequests((authorizeHttpRequests) -> {
            authorizeHttpRequests.requestMatchers("/api/graphql").access(authorizationManager);
            authorizeHttpRequests.requestMatchers("/subscriptions").access(authorizationManager);
            authorizeHttpRequests.requestMatchers("/api/rest/**").access(authorizationManager);

            authorizeHttpRequests.requestMatchers("/api/images").permitAll();

            authorizeHttpRequests.requestMatchers("/**").permitAll();
        });

        // Inside a @Configuration class, calling rememberMeServices() returns the container's bean
        // instance, so the chain and the context share one remember-me service.
        http.rememberMe((rememberMe) -> rememberMe.rememberMeServices(rememberMeServices()));

        // The repository is injected as Optional so the application also starts without any OAuth2
        // client registration; in that case neither OAuth2 login nor JWT bearer authentication is
        // configured and only form login remains.
        if (optionalClientRegistrationRepository.isPresent()) {
            // User info from the provider is loaded through the injected OIDC user service, and
            // the login outcome is passed to the injected success and failure handlers.
            http.oauth2Login((oauth2Login) -> oauth2Login
                    .authorizationEndpoint(authorizationEndpoint -> authorizationEndpoint
                            .authorizationRequestRepository(this.httpCookieOAuth2AuthorizationRequestRepository))
                    .userInfoEndpoint(userInfoEndpoint -> userInfoEndpoint
                            .oidcUserService(this.oicdUserService))
                    .loginPage("/login").failureHandler(this.oAuth2AuthenticationFailureHandler)
                    .successHandler(this.oAuth2AuthenticationSuccessHandler));
            // Requests carrying a bearer token are authenticated by decoding and validating it as
            // a JWT with the default decoder setup.
            http.oauth2ResourceServer((resourceServer) -> resourceServer.jwt(Customizer.withDefaults()));
        }

        // Unauthenticated requests to protected paths get an empty 401 response instead of a
        // redirect to the login page.
        AuthenticationEntryPoint authenticationEntryPoint = (request, response, authException) -> {
            logger.debug("AuthenticationEntryPoint: Status 401 UNAUTHORIZED");
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
        };
        // A request that is authenticated but refused by the authorization manager also receives
        // 401, so clients see the same status in both cases.
        AccessDeniedHandler accessDeniedHandler = (request, response, accessDeniedException) -> {
            logger.debug("AccessDeniedHandler: Status 401 UNAUTHORIZED");
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
        };

        http.exceptionHandling((exceptionHandling) -> exceptionHandling.authenticationEntryPoint(authenticationEntryPoint)
                .accessDeniedHandler(accessDeniedHandler));

        configureFormLogin(http);

        // A successful logout replies 200 with no redirect; while CSRF is enabled, the logout URL
        // only accepts POST requests that carry a valid token.
        LogoutSuccessHandler logoutSuccessHandler = (request, response,
                authentication) -> response.setStatus(HttpStatus.OK.value());
        http.logout((logout) -> logout.logoutSuccessHandler(logoutSuccessHandler).logoutUrl("/api/logout"));

        return http.build();
    }

    /**
     * Sets up form login for a script-driven client: credentials are posted to /api/login and the
     * result is reported only through the status code.
     */
    private void configureFormLogin(HttpSecurity http) throws Exception {
        AuthenticationSuccessHandler authenticationSuccessHandler = (request, response, authentication) -> {
            logger.debug("AuthenticationSuccessHandler: Status 200 OK");
            response.setStatus(HttpStatus.OK.value());
        };
        AuthenticationFailureHandler authenticationFailureHandler = (request, response, exception) -> {
            logger.debug("AuthenticationFailureHandler: Status 401 UNAUTHORIZED");
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
        };

        // Setting a custom login page stops Spring Security from generating its default one, and
        // because of the explicit entry point above, unauthenticated requests are not redirected
        // to it.
        http.formLogin((formLogin) -> formLogin.loginPage("/login").loginProcessingUrl("/api/login").successHandler(authenticationSuccessHandler)
                .failureHandler(authenticationFailureHandler));

        // This reuses the remember-me configurer already registered in filterChain, so the
        // SpringSessionRememberMeServices set there stays in place.
        http.rememberMe(Customizer.withDefaults());
    }
}
