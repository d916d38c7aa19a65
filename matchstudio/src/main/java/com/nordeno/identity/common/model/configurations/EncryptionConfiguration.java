/*
 * Binds the rms-encryption.enabled and rms-encryption.password settings through Spring Boot
 * configuration-property binding, with Lombok getters and setters.
 */
package com.nordeno.identity.common.model.configurations;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "rms-encryption")
@Getter
@Setter
public class EncryptionConfiguration {
  private boolean enabled;
  private String password;
}
