/*
 * Sets up Spring Security for the Perseus server as two filter chains and a few supporting beans.
 * The order-5 chain takes only GraphQL, transaction and OSLC model requests that carry the client
 * header set to true. It uses HTTP Basic with CORS and CSRF off. The general chain has no request
 * matcher, so it serves every request the first chain turns down. It layers CORS, optional CSRF
 * and CSP nonce handling, configurable security headers, path rules, optional OAuth2 login, a JWT
 * or opaque-token resource server, form login and logout. Both chains use the constructor-injected
 * collaborators and redirect to HTTPS outside the dev profile.
 */
package fr.brarivan.perseus.server.app.configuration;

import fr.brarivan.ocp.application.initialization.api.IOCPPermissionEvaluator;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.infrastructure.security.HttpCookieOAuth2AuthorizationRequestRepository;
import fr.brarivan.ocp.infrastructure.security.OAuth2AuthenticationFailureHandler;
import fr.brarivan.ocp.infrastructure.security.OAuth2AuthenticationSuccessHandler;
import fr.brarivan.ocp.infrastructure.security.OCPOidcUserService;
import fr.brarivan.ocp.infrastructure.security.configurationproperties.OCPSecurityConfigurationProperty;
import fr.brarivan.ocp.license.validator.api.OoOoOoOoOoOo;
import fr.brarivan.perseus.server.app.auth.PerseusJwtAuthenticationConverter;
import fr.brarivan.perseus.server.app.auth.PerseusOpaqueTokenIntrospector;
import fr.brarivan.perseus.server.app.graphql.GraphQLAuthenticationEntryPoint;
import fr.brarivan.perseus.server.oauth.configuration.OauthProperties;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Clock;
import java.util.Objects;
import java.util.Optional;

import net.oauth.OAuthMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.session.NullAuthenticatedSessionStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.header.HeaderWriterFilter;
import org.springframework.security.web.header.writers.CrossOriginEmbedderPolicyHeaderWriter;
import org.springframework.security.web.header.writers.CrossOriginOpenerPolicyHeaderWriter;
import org.springframework.security.web.header.writers.CrossOriginResourcePolicyHeaderWriter;
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter;
import org.springframework.web.util.UrlPathHelper;

/**
 * Security configuration class for ocp.
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity(prePostEnabled = true, securedEnabled = true, jsr250Enabled = true)
public class PerseusSecurityConfig {

	public static final String API_SIGNOFF = "/api/signoff";

	public static final String API_AUTHENTICATE = "/api/authenticate";

	/**
	 * Login page for both OAuth2 login and form login in the general chain.
	 */
	public static final String PERSEUS_OCP_LOGIN = "/login";

	/**
	 * Routes a request to the client chain only when its value parses as true, ignoring case.
	 */
	public static final String PERSEUS_CLIENT_HEADER = "x-perseus-client";

	private static final Logger LOG = LoggerFactory.getLogger(PerseusSecurityConfig.class);

	private final OoOoOoOoOoOo authorizationManager;

	private final HttpCookieOAuth2AuthorizationRequestRepository httpCookieOAuth2AuthorizationRequestRepository;

	private final OCPOidcUserService ocpOicdUserService;

	private final OAuth2AuthenticationSuccessHandler oAuth2AuthenticationSuccessHandler;

	private final OAuth2AuthenticationFailureHandler oAuth2AuthenticationFailureHandler;

	/**
	 * Inserted before UsernamePasswordAuthenticationFilter, so it runs ahead of form-login
	 * processing.
	 */
	private final Filter oauthCredentialsFilter;

	/**
	 * Supplies the realm for the WWW-Authenticate challenge sent on OSLC and project-search paths.
	 */
	private final OauthProperties oauthProps;

	/**
	 * Used only as the HTTP Basic entry point of the client chain; the general chain uses
	 * commenceAuthentication instead.
	 */
	private final GraphQLAuthenticationEntryPoint authEntryPoint;

	/**
	 * Passed to the JWT converter and to the opaque-token introspector so token subjects can be
	 * looked up as accounts.
	 */
	private final IAccountSearchService accountSearchService;

	/**
	 * Read for the dev profile, which controls the HTTPS redirect, and for the resource-server
	 * properties that choose JWT or opaque tokens.
	 */
	private final Environment environment;

	private final ServerAdminAuthorizationManager serverAdminAuthorizationManager;

	/**
	 * Added after HeaderWriterFilter only when ocp.security.csp.enabled is true.
	 */
	private final Filter cspNonceFilter;

	/**
	 * Security configuration.
	 *
	 * @param httpCookieOAuth2AuthorizationRequestRepository
	 *            http cookie oauth2 authorization request repository
	 * @param ocpOicdUserService
	 *            ocp user info service
	 * @param oAuth2AuthenticationSuccessHandler
	 *            OAuth2 authentication success handler
	 * @param oAuth2AuthenticationFailureHandler
	 *            OAuth2 authentication failure handler
	 * @param authorizationManager
	 *            authorization manager
	 * @param accountSearchService
	 *            account search service
	 * @param oauthProps
	 *            the properties of the oauth authorization processing context
	 * @param oauthCredentialsFilter
	 *            Filter to handle authentication with OAuth credentials
	 * @param authEntryPoint
	 *            authentication entry point
	 * @param environment
	 *            the application execution {@link Environment}.
	 * @param serverAdminAuthorizationManager
	 *            authorization manager for server administration endpoints
	 * @param cspNonceFilter
	 *            For the CSP nonce, used to prevent XSS attacks by unauthorized scripts.
	 */
	public PerseusSecurityConfig(HttpCookieOAuth2AuthorizationRequestRepository httpCookieOAuth2AuthorizationRequestRepository,
			OCPOidcUserService ocpOicdUserService, OAuth2AuthenticationSuccessHandler oAuth2AuthenticationSuccessHandler,
			OAuth2AuthenticationFailureHandler oAuth2AuthenticationFailureHandler, OoOoOoOoOoOo authorizationManager,
			IAccountSearchService accountSearchService, OauthProperties oauthProps,
			@Qualifier("oauthCredentialsFilter") Filter oauthCredentialsFilter, GraphQLAuthenticationEntryPoint authEntryPoint,
			Environment environment, ServerAdminAuthorizationManager serverAdminAuthorizationManager,
			@Qualifier("perseusCspNonceFilter") Filter cspNonceFilter) {
		// Each dependency is null-checked here, so a missing bean fails at construction instead of
		// during the first request.
		this.httpCookieOAuth2AuthorizationRequestRepository = Objects.requireNonNull(httpCookieOAuth2AuthorizationRequestRepository);
		this.ocpOicdUserService = Objects.requireNonNull(ocpOicdUserService);
		this.oAuth2AuthenticationSuccessHandler = Objects.requireNonNull(oAuth2AuthenticationSuccessHandler);
		this.oAuth2AuthenticationFailureHandler = Objects.requireNonNull(oAuth2AuthenticationFailureHandler);
		this.authorizationManager = Objects.requireNonNull(authorizationManager);
		this.oauthProps = Objects.requireNonNull(oauthProps);
		this.oauthCredentialsFilter = Objects.requireNonNull(oauthCredentialsFilter);
		this.authEntryPoint = Objects.requireNonNull(authEntryPoint);
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
		this.environment = Objects.requireNonNull(environment);
		this.serverAdminAuthorizationManager = Objects.requireNonNull(serverAdminAuthorizationManager);
		this.cspNonceFilter = Objects.requireNonNull(cspNonceFilter);
	}

	/**
	 * Method Security Expression Handler that would use perseus ocpPermissionEvaluator.
	 *
	 * @param permissionEvaluator
	 *            IOCPPermissionEvaluator bean.
	 * @return the MethodSecurityExpressionHandler
	 */
	@Bean
	MethodSecurityExpressionHandler methodSecurityExpressionHandler(IOCPPermissionEvaluator permissionEvaluator) {
		// Replaces the default permission evaluator, so hasPermission(...) in method-security
		// annotations is decided by the injected IOCPPermissionEvaluator.
		DefaultMethodSecurityExpressionHandler expressionHandler = new DefaultMethodSecurityExpressionHandler();
		expressionHandler.setPermissionEvaluator(permissionEvaluator);
		return expressionHandler;
	}

	/**
	 * Encodes the passwords of the account table (account creation and update) and checks them at form or basic
	 * login.
	 */
	@Bean
	static PasswordEncoder passwordEncoder() {
		// Stored hashes carry an {id} prefix naming their algorithm, so old hashes keep verifying
		// if the default encoding changes; new passwords use bcrypt.
		return PasswordEncoderFactories.createDelegatingPasswordEncoder();
	}

	/**
	 * NullAuthenticatedSessionStrategy does nothing after a successful authentication, so the
	 * session is neither rotated nor checked for concurrent logins.
	 */
	@Bean
	SessionAuthenticationStrategy sessionAuthenticationStrategy() {
		return new NullAuthenticatedSessionStrategy();
	}

	@Bean
	@Order(5)
	SecurityFilterChain perseusClientSecurityFilterChain(HttpSecurity http) throws Exception {
		http.securityMatcher(req -> {
			if (req.getRequestURI().startsWith("/api/graphql") || req.getRequestURI().startsWith("/api/transaction") || req.getRequestURI().startsWith("/oslc/model/")) {
				final String h = req.getHeader(PERSEUS_CLIENT_HEADER);

				return h != null && Boolean.parseBoolean(h);
			}
			return false;
		}).authorizeHttpRequests(customizer -> customizer
				.requestMatchers("/oslc/model/**").access((AuthorizationManager<RequestAuthorizationContext>) authorizationManager)
				.anyRequest().permitAll()).httpBasic(conf -> conf.authenticationEntryPoint(authEntryPoint));
		// Cross-origin and CSRF checks are off for this chain, which relies on the header match
		// and Basic credentials.
		http.cors(configurer -> configurer.disable());
		http.csrf(configurer -> configurer.disable());
		// matchesProfiles("dev") is true when the dev profile is active; every other profile
		// redirects plain HTTP requests to HTTPS.
		if (!environment.matchesProfiles("dev")) {
			http.redirectToHttps(Customizer.withDefaults());
		}
		return http.build();
	}

	/**
	 * Created only when the introspection-uri property is set. The client-id and client-secret
	 * placeholders have no defaults, so startup fails if they are missing. The
	 * opaqueToken(Customizer.withDefaults()) call in filterChain picks this bean up.
	 */
	@Bean
	@ConditionalOnProperty(prefix = "spring.security.oauth2.resourceserver.opaquetoken", name = "introspection-uri")
	OpaqueTokenIntrospector introspector(
			@Value("${spring.security.oauth2.resourceserver.opaquetoken.introspection-uri}") String introspectionUri,
			@Value("${spring.security.oauth2.resourceserver.opaquetoken.client-id}") String clientId,
			@Value("${spring.security.oauth2.resourceserver.opaquetoken.client-secret}") String clientSecret,
			Clock clock) {
		return new PerseusOpaqueTokenIntrospector(introspectionUri, clientId, clientSecret, accountSearchService, clock);
	}

	@Bean
	SecurityFilterChain filterChain(HttpSecurity http,
			@Value("${management.endpoints.web.base-path:/actuator}") String actuatorBasePath,
			Optional<ClientRegistrationRepository> optionalClientRegistrationRepository,
			@Value("${ocp.security.csrf.enabled:true}") boolean enableCsrf,
			@Value("${ocp.security.csp.enabled:true}") boolean enableCsp,
			OCPSecurityConfigurationProperty securityConfigurationProperty) throws Exception {
		// Default CORS setup uses the application's CORS configuration bean when one is defined.
		http.cors(Customizer.withDefaults());

		// CSRF protection is on unless ocp.security.csrf.enabled is set to false.
		if (enableCsrf) {
			activateCsrf(http);
		} else {
			http.csrf(configurer -> configurer.disable());
		}

		if (enableCsp) {
			http.addFilterAfter(cspNonceFilter, HeaderWriterFilter.class);
		}

		configureHeaders(http, securityConfigurationProperty);

		http.authorizeHttpRequests(auth -> {
			auth.requestMatchers("/api/authenticate", "/api/images/**")
				.access((AuthorizationManager) authorizationManager);
			auth.requestMatchers("/oauth/admin/**", actuatorBasePath, actuatorBasePath + "/**")
					.access(serverAdminAuthorizationManager);
			auth.requestMatchers("/api/**", "/subscriptions").permitAll();
			auth.anyRequest().access((AuthorizationManager) authorizationManager);
		});

		// Remember-me is disabled, so no persistent login cookie is issued.
		http.rememberMe(rememberMe -> rememberMe.disable());

		// OAuth2 login is wired only when client registrations exist. The cookie-based repository
		// keeps the authorization request between the provider redirect and the callback, and OIDC
		// users are built by the injected user service.
		if (optionalClientRegistrationRepository.isPresent()) {
			http.oauth2Login(oauth2Login -> oauth2Login.authorizationEndpoint(authorization -> authorization
					.authorizationRequestRepository(httpCookieOAuth2AuthorizationRequestRepository))
					.userInfoEndpoint(userInfo -> userInfo.oidcUserService(this.ocpOicdUserService))
					.loginPage(PERSEUS_OCP_LOGIN).failureHandler(oAuth2AuthenticationFailureHandler)
					.successHandler(oAuth2AuthenticationSuccessHandler));
		}

		// JWT takes precedence. When both issuer-uri and introspection-uri are set, only JWT is
		// configured here and an error is logged. With neither set, no bearer-token support is
		// added.
		if (environment.getProperty("spring.security.oauth2.resourceserver.jwt.issuer-uri") != null) {
			http.oauth2ResourceServer(resourceServerConfigurer -> resourceServerConfigurer
					.jwt(jwt -> jwt.jwtAuthenticationConverter(new PerseusJwtAuthenticationConverter(accountSearchService, this.environment))));
			if (environment.getProperty("spring.security.oauth2.resourceserver.opaquetoken.introspection-uri") != null) {
				LOG.error("Configuration is invalid, only one of 'spring.security.oauth2.resourceserver.jwt.issuer-uri' (if access_tokens are JWT) or 'spring.security.oauth2.resourceserver.opaquetoken.introspection-uri' (if access_tokens are opaque) must be set.");
			}
		} else if (environment.getProperty("spring.security.oauth2.resourceserver.opaquetoken.introspection-uri") != null) {
			// Opaque tokens are checked by the introspector bean declared above.
			http.oauth2ResourceServer(oauth2 -> oauth2.opaqueToken(Customizer.withDefaults()));
		}

		// Missing authentication and denied access both end with a bare 401; only missing
		// authentication may add an OAuth challenge header.
		http.exceptionHandling(exceptionHandling -> exceptionHandling.authenticationEntryPoint(this::commenceAuthentication).accessDeniedHandler(this::handleAccessDenied));

		configureFormLogin(http);

		// Replies 200 with no redirect. authentication is null when the caller was not logged in,
		// so the name is logged only when it exists.
		final LogoutSuccessHandler logoutSuccessHandler = (HttpServletRequest request, HttpServletResponse response,
				Authentication authentication) -> {
			response.setStatus(HttpStatus.OK.value());
			if (LOG.isInfoEnabled() && authentication != null) {
				LOG.info(String.format("%s - Logout", authentication.getName()));
			}
		};
		// With CSRF enabled, Spring only accepts POST on the logout URL, and the CSRF token must
		// be present.
		http.logout(logoutConfigurer -> logoutConfigurer.logoutSuccessHandler(logoutSuccessHandler).logoutUrl("/api/logout"));
		// Registered ahead of UsernamePasswordAuthenticationFilter, so OAuth credentials in a
		// request are processed before any form-login attempt.
		http.addFilterBefore(oauthCredentialsFilter, UsernamePasswordAuthenticationFilter.class);

		if (!environment.matchesProfiles("dev")) {
			http.redirectToHttps(Customizer.withDefaults());
		}

		return http.build();
	}

	/**
	 * Frame options are disabled so pages can be framed. Each other policy value comes from
	 * OCPSecurityConfigurationProperty and is converted through the Spring header-writer enum for
	 * that header.
	 */
	private void configureHeaders(HttpSecurity http, OCPSecurityConfigurationProperty securityConfigurationProperty) {
		http.headers(configurer -> {
			configurer.frameOptions(frameOptions -> frameOptions.disable());
			configurer.referrerPolicy(configuration ->
					configuration.policy(ReferrerPolicyHeaderWriter.ReferrerPolicy.get(securityConfigurationProperty.referrerPolicy())));
			configurer.permissionsPolicyHeader(configuration ->
					configuration.policy(securityConfigurationProperty.permissionsPolicy()));
			configurer.crossOriginEmbedderPolicy(configuration ->
					configuration.policy(CrossOriginEmbedderPolicyHeaderWriter.CrossOriginEmbedderPolicy.from(
							securityConfigurationProperty.crossOriginEmbedderPolicy())));
			configurer.crossOriginOpenerPolicy(configuration ->
					configuration.policy(CrossOriginOpenerPolicyHeaderWriter.CrossOriginOpenerPolicy.from(
							securityConfigurationProperty.crossOriginOpenerPolicy())));
			configurer.crossOriginResourcePolicy(configuration ->
					configuration.policy(CrossOriginResourcePolicyHeaderWriter.CrossOriginResourcePolicy.from(
							securityConfigurationProperty.crossOriginResourcePolicy())));
		});
	}

	private void configureFormLogin(HttpSecurity http) throws Exception {

		// Replies 200 instead of redirecting, so script clients posting to /api/login only need to
		// read the status.
		final AuthenticationSuccessHandler authenticationSuccessHandler = (
				HttpServletRequest request,
				HttpServletResponse response,
				Authentication authentication) -> {
			response.setStatus(HttpStatus.OK.value());
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("%s - Login through form successful", authentication.getName()));
			}
		};
		// The username is quoted when present and logged as "not set" when absent. For example,
		// "bob\nx" is logged as 'bob_x'.
		final AuthenticationFailureHandler authenticationFailureHandler = (
				HttpServletRequest request,
				HttpServletResponse response,
				AuthenticationException exception) -> {
			// Line breaks are replaced so that the user-supplied name cannot forge log entries
			LOG.warn(String.format("Failed login attempt with username %s", Optional.ofNullable(request.getParameter("username"))
					.map(user -> String.format("'%s'", user.replaceAll("[\r\n]", "_")))
					.orElse("not set")
			));
			// Failure is a plain 401 with no redirect to the login page.
			response.setStatus(HttpStatus.UNAUTHORIZED.value());
		};
		// Credentials are posted to /api/login; /login is only the page shown to unauthenticated
		// browsers.
		http.formLogin(formLogin -> formLogin
				.loginPage(PERSEUS_OCP_LOGIN)
				.loginProcessingUrl("/api/login")
				.successHandler(authenticationSuccessHandler)
				.failureHandler(authenticationFailureHandler));
	}

	/**
	 * The SPA-style setup is applied first. Then the repository and handler are set explicitly,
	 * and the handler set here replaces the one spa() installs.
	 */
	private void activateCsrf(HttpSecurity http) throws Exception {
		final CsrfTokenRequestAttributeHandler requestHandler = new CsrfTokenRequestAttributeHandler();
		// A null attribute name turns off deferred token loading, so the token is loaded on every
		// request and the XSRF-TOKEN cookie gets written.
		requestHandler.setCsrfRequestAttributeName(null);
		// Requests to the listed OAuth request, OSLC and project-search paths skip the token
		// check. The non-HttpOnly cookie lets browser scripts read the token and send it back in
		// the X-XSRF-TOKEN header.
		http.csrf(
				csrf -> csrf.spa()
					.ignoringRequestMatchers("/oauth/request/**",
							// OSLC paths are excluded from CSRF protection
							"/oslc/model/**", "/oslc/rootservices",
							"/oslc/catalog",
							"/oslc/serviceProviders/**",
							"/oslc/config/catalog",
							"/oslc/config/serviceProvider/**",
							"/oslc/shapes/**",
							// The projects/search API is excluded from CSRF protection
							"/projects/search/**")
					.csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
					.csrfTokenRequestHandler(requestHandler));
	}

	/**
	 * Denied access gets status 401 with no body, and the request URI is logged at debug level.
	 */
	private void handleAccessDenied(HttpServletRequest request, HttpServletResponse response,
			AccessDeniedException accessDeniedException) throws IOException {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("AccessDeniedHandler: Status 401 UNAUTHORIZED\nRequest URI: %s",
					new UrlPathHelper().getRequestUri(request)));
		}
		response.setStatus(HttpStatus.UNAUTHORIZED.value());
	}

	/**
	 * Entry point for unauthenticated requests in the general chain. GET /oslc/catalog returns 401
	 * with an OAuth WWW-Authenticate challenge carrying the configured realm. GET /api/items
	 * returns 401 with no challenge header.
	 */
	private void commenceAuthentication(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException authException) throws IOException {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("AuthenticationEntryPoint: Status 401 UNAUTHORIZED\nRequest URI: %s",
					new UrlPathHelper().getRequestUri(request)));
		}
		String requestURI = request.getRequestURI();
		if (requestURI.startsWith("/oslc/") || requestURI.startsWith("/projects/search/")) {
			// The message holds only the method and URI, with no OAuth parameters, so the header
			// carries essentially just the realm.
			OAuthMessage om = new OAuthMessage(request.getMethod(), request.getRequestURI(), null);
			response.addHeader("WWW-Authenticate", om.getAuthorizationHeader(oauthProps.getRealm()));
		}
		response.setStatus(HttpStatus.UNAUTHORIZED.value());
	}

}
