package com.nordeno.identity.backend.configs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordeno.identity.backend.filters.AutoAuthFilter;
import com.nordeno.identity.backend.filters.UserActivityTrackingFilter;
import com.nordeno.identity.backend.utils.AuditLogger;
import com.nordeno.identity.common.constants.MatchStudioConstants;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.session.HttpSessionEventPublisher;

/**
 * Security config for URL filters
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity
public class WebSecurityConfig {
    /**
     * Used both as the processing URLs and in the permitAll matcher, so these endpoints stay
     * reachable without a session whatever path they hold.
     */
    private static final String LOGIN_URL = "/rs/login";
    private static final String LOGOUT_URL = "/rs/logout";
    /**
     * Request parameter names read by the form login filter; the failure handler reads the same
     * username parameter for its audit entry.
     */
    private static final String USERNAME_PARAMETER = "username";
    private static final String PASSWORD_PARAMETER = "password";

    /**
     * Serializes the JSON error body written by the authentication entry point below.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final UserActivityTrackingFilter userActivityTrackingFilter;

    public WebSecurityConfig(UserActivityTrackingFilter userActivityTrackingFilter) {
        this.userActivityTrackingFilter = userActivityTrackingFilter;
    }

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http, @Nullable AutoAuthFilter autoAuthFilter) throws Exception {
        // CSRF protection is turned off, and the success and failure handlers replace the default
        // redirects, so a client posting username and password to /rs/login gets 200 with a text
        // body or 401 with the exception message.
        http.csrf(csrf -> csrf.disable()).formLogin(form -> form
                        .loginProcessingUrl(LOGIN_URL)
                        .usernameParameter(USERNAME_PARAMETER)
                        .passwordParameter(PASSWORD_PARAMETER)
                        .successHandler((request, response, authentication) -> {
                            response.setStatus(HttpServletResponse.SC_OK); // 200 OK

                            // Set session timeout to 30 minutes of inactivity
                            request.getSession().setMaxInactiveInterval(MatchStudioConstants.SESSION_TIMEOUT_SECONDS);

                            response.getWriter().write("Login successful"); // Optional response body
                            // The audit entry records the authenticated name both inside the
                            // message and as the separate user field.
                            AuditLogger.log("Login", true, "Login successful for user: " + authentication.getName(), authentication.getName());
                        })
                        .failureHandler((request, response, exception) -> {
                            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED); // 401 Unauthorized
                            response.getWriter().write("Login failed: " + exception.getMessage()); // Optional response body
                            // The username comes from the raw request parameter because no
                            // authentication object exists after a failure; it is null when the
                            // parameter is absent.
                            AuditLogger.log("Login", false, "Login failed for user: " + request.getParameter(USERNAME_PARAMETER), request.getParameter(USERNAME_PARAMETER));
                        })
                        .permitAll())
                .logout(logout -> logout
                        .logoutUrl(LOGOUT_URL)
                        .logoutSuccessHandler((request, response, authentication) -> {
                            // No authentication is present when logging out without a session
                            String username = authentication != null ? authentication.getName() : null;
                            response.setStatus(HttpServletResponse.SC_OK); // 200 OK
                            response.getWriter().write("Logout successful"); // Optional response body
                            // When no session existed, username is null and the message text reads
                            // "Logout successful for user: null".
                            AuditLogger.log("Logout", true, "Logout successful for user: " + username, username);
                        })
                        .invalidateHttpSession(true)
                        .deleteCookies("JSESSIONID")
                        .permitAll());

        // Replaces the default entry point so an unauthenticated request to a protected path gets
        // status 401 with a body like {"message":"..."} instead of a redirect to a login page.
        http.exceptionHandling(exception -> exception.authenticationEntryPoint((request, response, authException) -> {
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            response.getWriter().write(objectMapper.writeValueAsString(Map.of("message", authException.getMessage())));
        }));
        http.authorizeHttpRequests(auth -> auth
                .requestMatchers(LOGIN_URL, LOGOUT_URL).permitAll()
                .requestMatchers("/rs/info/server-initialized", "/rs/mode", "/rs/user/current", "/rs/info/is-first-login").permitAll()
                .requestMatchers("/rs/**").authenticated()
                .anyRequest().permitAll());

        // Lets pages of this application be shown in frames only when the framing page comes from
        // the same origin.
        http.headers(headers -> headers.frameOptions(frame -> frame.sameOrigin()));
        // A session is created only when needed, such as when the success handler calls getSession
        // after a login.
        http.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED));

        // With basic auth off, credentials are accepted only through the form login endpoint.
        http.httpBasic(httpBasic -> httpBasic.disable());

        // autoAuthFilter is null when matchstudio.auth.enabled is set to any value other than
        // false, because its bean is conditional; in that case neither custom filter is added.
        if (autoAuthFilter != null){
            // The auto-auth filter runs before the username/password filter and the activity
            // tracking filter runs after it.
            http.addFilterBefore(autoAuthFilter, UsernamePasswordAuthenticationFilter.class);
            http.addFilterAfter(userActivityTrackingFilter, UsernamePasswordAuthenticationFilter.class);
        }
        return http.build();

    }

    // Register the PasswordEncoder bean
    @Bean
    public PasswordEncoder passwordEncoder() {
        // Bcrypt salts every hash, so stored passwords must be in bcrypt form to match at login.
        return new BCryptPasswordEncoder();
    }

    // To publish the HttpSessionEventsForUserLogin we need this listener
    @Bean
    public static ServletListenerRegistrationBean<HttpSessionEventPublisher> httpSessionEventPublisher() {
        // Republishes servlet session creation and destruction as Spring application events;
        // declared static so the bean can be built without first creating this configuration
        // instance.
        return new ServletListenerRegistrationBean<>(new HttpSessionEventPublisher());
    }

    /**
     * Created when matchstudio.auth.enabled is false or not set at all; the filter chain receives
     * it as nullable and installs it only when present.
     */
    @Bean
    @ConditionalOnProperty(name = "matchstudio.auth.enabled", havingValue = "false", matchIfMissing = true)
    public AutoAuthFilter autoAuthFilter() {
        return new AutoAuthFilter();
    }

    /**
     * Exposes the auto-configured AuthenticationManager as a bean which leverages the
     * UserDetailsService and PasswordEncoder with a set of authentication providers to
     * handle the login attempt.
     */
    @Bean
    public AuthenticationManager authenticationManager(AuthenticationConfiguration config) throws Exception {
        return config.getAuthenticationManager();
    }

    @Bean
    static MethodSecurityExpressionHandler expressionHandler(
            ProjectPermissionEvaluator projectPermissionEvaluator) {
        DefaultMethodSecurityExpressionHandler handler = new DefaultMethodSecurityExpressionHandler();
        handler.setPermissionEvaluator(projectPermissionEvaluator);
        return handler;
    }

}
