/*
 * Makes the Spring bean HibernateInterceptor the interceptor for the whole session factory by
 * adding it to the properties Spring Boot hands to Hibernate.
 */
package com.nordeno.identity.backend.configs;

import com.nordeno.identity.backend.interceptors.HibernateInterceptor;

import java.util.Map;

import org.springframework.boot.hibernate.autoconfigure.HibernatePropertiesCustomizer;
import org.springframework.context.annotation.Configuration;

@Configuration
public class InterceptorConfig implements HibernatePropertiesCustomizer {

  private HibernateInterceptor hibernateInterceptor;

  public InterceptorConfig(HibernateInterceptor hibernateInterceptor) {
    this.hibernateInterceptor = hibernateInterceptor;
  }

  /**
   * Customize Hibernate properties to use the custom interceptor.
   * @param hibernateProperties properties
   */
  public void customize(Map<String, Object> hibernateProperties) {
    // Passing the bean instance rather than a class name lets Hibernate use the injected bean
    // instead of building its own instance.
    hibernateProperties.put("hibernate.session_factory.interceptor", hibernateInterceptor); //NOSONAR
  }
}
