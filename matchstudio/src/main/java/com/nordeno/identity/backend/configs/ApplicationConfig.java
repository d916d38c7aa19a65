package com.nordeno.identity.backend.configs;

import com.nordeno.identity.common.MonitorableIdentityApplication;
import com.nordeno.identity.common.beans.AppVersion;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.client.RestTemplate;

/**
 * JPA repositories and entities are found only in the two packages named here, not across the
 * whole component-scan root.
 */
@Configuration
@ComponentScan("com.nordeno.identity")
@EnableJpaRepositories(basePackages = "com.nordeno.identity.data.repositories")
@EnableTransactionManagement
@EntityScan("com.nordeno.identity.data.entities")
public class ApplicationConfig implements MonitorableIdentityApplication {
  /**
   * No default is given, so startup fails if app.version is unset.
   */
  @Value("${app.version}")
  private String applicationVersion;

  private AppVersion appVersion;

  /**
   * Creates a AppVersion bean that can be injected throughout the project.
   */
  @Bean
  public AppVersion appVersion() {
    return new AppVersion(applicationVersion);
  }

  public AppVersion getAppVersion() {
    return appVersion;
  }

  /**
   * Receives the AppVersion bean declared above in this same class.
   */
  @Autowired
  public void setAppVersion(final AppVersion appVersion) {
    this.appVersion = appVersion;
  }

  /**
   * Create a bean we can autowire for the RestTemplate used with Elasticsearch.
   * @return RestTemplate
   */
  @Bean
  public RestTemplate elasticRestTemplate() {
    return new RestTemplate();
  }

  /**
   * The shared ModelMapper the services convert between entities and models with.
   */
  @Bean
  public ModelMapper modelMapper() {
    return new ModelMapper();
  }


}
