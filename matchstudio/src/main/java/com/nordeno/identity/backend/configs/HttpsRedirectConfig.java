/*
 * Serves plain HTTP alongside HTTPS when server.ssl.enabled is true and answers each insecure
 * request with a redirect to the HTTPS port. A customizer adds an extra Tomcat HTTP connector. The
 * forwarded-header filter runs first, so the redirect filter's isSecure check sees the scheme the
 * client used at a TLS-offloading proxy. The redirect filter then returns a 307 to the same path
 * and query on the HTTPS port.
 */
package com.nordeno.identity.backend.configs;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.catalina.connector.Connector;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.tomcat.servlet.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.web.filter.ForwardedHeaderFilter;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Enable automatic http to https redirect.
 */
@Configuration
@ConditionalOnProperty(name = "server.ssl.enabled", havingValue = "true")
public class HttpsRedirectConfig {

  /**
   * server.port is the TLS port here; the extra plain connector listens on server.http-port, or
   * 8080 when that is unset.
   */
  @Value("${server.port}")
  private int httpsPort;

  @Value("${server.http-port:8080}")
  private int httpPort;

  @Bean
  public WebServerFactoryCustomizer<TomcatServletWebServerFactory> httpConnectorCustomizer() {
    return factory -> {
      var connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
      connector.setScheme("http");
      connector.setPort(httpPort);
      connector.setSecure(false);
      connector.setRedirectPort(httpsPort);
      factory.addAdditionalConnectors(connector);
    };
  }

  /**
   * Honor X-Forwarded-Proto header so redirects use https when behind TLS offload.
   */
  @Bean
  public FilterRegistrationBean<ForwardedHeaderFilter> forwardedHeaderFilter() {
    var registration = new FilterRegistrationBean<ForwardedHeaderFilter>();
    registration.setFilter(new ForwardedHeaderFilter());
    // Integer.MIN_VALUE equals Ordered.HIGHEST_PRECEDENCE, so this filter runs just before the
    // redirect filter, which is registered one step later.
    registration.setOrder(Integer.MIN_VALUE);
    return registration;
  }

  @Bean
  public FilterRegistrationBean<OncePerRequestFilter> httpsRedirectFilter() {
    var registration = new FilterRegistrationBean<OncePerRequestFilter>();
    registration.setFilter(new OncePerRequestFilter() { //NOSONAR
      @Override
      protected void doFilterInternal(HttpServletRequest request,
                                      HttpServletResponse response,
                                      FilterChain filterChain)
          throws ServletException, IOException {
        if (!request.isSecure()) {
          String redirectUrl = UriComponentsBuilder
              .fromUriString(request.getRequestURL().toString())
              .scheme("https")
              .port(httpsPort)
              .replaceQuery(request.getQueryString())
              .build()
              .toUriString();
          // A 307 rather than a 302 keeps the method and body, so a redirected POST stays a POST.
          response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
          response.setHeader(HttpHeaders.LOCATION, redirectUrl);
          return;
        }
        filterChain.doFilter(request, response);
      }
    });
    registration.addUrlPatterns("/*");
    registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 1);
    return registration;
  }
}
