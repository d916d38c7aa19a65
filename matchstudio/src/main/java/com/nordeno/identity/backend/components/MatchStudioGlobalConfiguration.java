/*
 * Holds app-wide settings: whether limited mode is active, when limited mode expires, and whether
 * configuration locking is enabled. Limited mode is detected by the presence of a bean named
 * limited-mode-controller in the application context. The expiration date is read from dynamic
 * configuration, decrypted and parsed on first use, then cached in expirationDate.
 */
package com.nordeno.identity.backend.components;

import com.nordeno.identity.common.beans.rest.ConfigurationLockStatus;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.data.services.RepositoryService;
import com.nordeno.identity.data.utilities.EncryptionUtil;

import java.time.ZonedDateTime;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MatchStudioGlobalConfiguration {
    private ApplicationContext applicationContext;
    private RepositoryService repositoryService;

    /**
     * Defaults to false when the property is absent.
     */
    @Value("${configuration-lock.enabled:false}")
    private boolean configurationLockEnabled;

    @Setter private ZonedDateTime expirationDate;

    @Autowired
    public MatchStudioGlobalConfiguration(
            final ApplicationContext applicationContext, final RepositoryService repositoryService) {

        this.applicationContext = applicationContext;
        this.repositoryService = repositoryService;
    }

    public boolean isInLimitedMode() {
        return applicationContext.containsBean("limited-mode-controller");
    }

    public boolean hasLimitedMatchStudioExpired() {
        return ZonedDateTime.now().isAfter(getLimitedMatchStudioExpirationDate());
    }

    public ZonedDateTime getLimitedMatchStudioExpirationDate()  {
        if (expirationDate == null) {
            // On IdentityException the date falls back to 30 days ago and is cached, so
            // hasLimitedMatchStudioExpired reports expiry until the setter replaces the date. A
            // decrypted value that is not a valid zoned date-time throws DateTimeParseException,
            // which is not caught here.
            try {
                final String date = repositoryService.getDynamicConfigResponseByTypeProfile("limited_match_expiration_date");
                expirationDate = ZonedDateTime.parse(EncryptionUtil.decrypt(date));
            } catch (final IdentityException e) {
                log.error("Failed to retrieve or decrypt expiration date: " + e.getMessage(), e);
                expirationDate = ZonedDateTime.now().minusDays(30);
            }
        }
        return expirationDate;
    }

    public ConfigurationLockStatus getConfigurationLockStatus() {
        return ConfigurationLockStatus.builder()
                .enabled(configurationLockEnabled)
                .build();
    }
}
