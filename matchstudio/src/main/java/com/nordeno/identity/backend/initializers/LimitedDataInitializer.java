/*
 * Sets up the limits of a limited-mode install: an expiration date and a daily search allowance.
 * Both are kept as encrypted strings in the dynamic-config store, keyed by type profile.
 * persistExpirationDate does its work only while no expiration key is stored. It takes the earlier
 * of five days from now and a license feature expiration, and on that run it also sets the date on
 * the global configuration. persistDailySearchLimit seeds the counter or rolls it over to a new
 * day, and on every call it hands the current date and remaining count to UsageService.
 */
package com.nordeno.identity.backend.initializers;

import com.basistech.rosette.internal.misc.LManager;
import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;
import com.nordeno.identity.backend.services.UsageService;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityRuntimeException;
import com.nordeno.identity.data.services.RepositoryService;
import com.nordeno.identity.data.utilities.EncryptionUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class LimitedDataInitializer {
    /**
     * The epoch is the value compared against the first license lookup; when that lookup returns
     * it, the second feature name is tried.
     */
    private static final Date FEATURE_NOT_LICENSED_DATE = Date.from(Instant.EPOCH);
    private static final String LIMITED_MATCH_EXPIRATION_DATE = "limited_match_expiration_date";
    private static final String LIMITED_MATCH_SEARCHES_DATE = "limited_match_searches_date";
    private static final String LIMITED_MATCH_SEARCHES_REMAINING = "limited_match_searches_remaining";
    /**
     * This is the number of searches granted per calendar day. It is written at first seeding and
     * again whenever the stored date differs from today.
     */
    private static final int MAXIMUM_SEARCHES_ALLOWED = 500;

    private final RepositoryService repositoryService;
    private final UsageService usageService;

    public void persistExpirationDate(MatchStudioGlobalConfiguration matchStudioGlobalConfiguration) throws IdentityException {
        // Once the key exists, nothing here reads it back, so later calls leave
        // matchStudioGlobalConfiguration's expiration date untouched.
        if (!repositoryService.existDynamicConfigResponseEntityByTypeProfile(LIMITED_MATCH_EXPIRATION_DATE)) {
            // Configure expiration date
            ZonedDateTime expirationDate = ZonedDateTime.now(ZoneOffset.UTC).plusDays(5); // Default to 5 days

            // Load expiration date from license
            final String licensePath = Paths.get(System.getProperty("bt.root"), "rlp", "rlp", "licenses","rlp-license.xml").toString();
            // The license path is built from the bt.root system property, which must be set for
            // Paths.get to succeed.
            ZonedDateTime licenseExpirationZonedDate;
            try (FileInputStream fis = new FileInputStream(licensePath)) {
                LManager lm = new LManager(fis);
                Date licenseExpiration = lm.getFeatureExpiration("RNI", 0, false);
                // If "RNI" returns the epoch, "GNM" is read instead, and its result is used as is,
                // even if it is also the epoch.
                if (licenseExpiration.equals(FEATURE_NOT_LICENSED_DATE)) {
                    licenseExpiration = lm.getFeatureExpiration("GNM", 0, false);
                }
                licenseExpirationZonedDate = ZonedDateTime.ofInstant(licenseExpiration.toInstant(), ZoneOffset.UTC);
            } catch (NumberFormatException | IOException e) { // throws NumberFormatException
                throw new IdentityRuntimeException("Failed to load expiration date from license file: " + e.getMessage());
            }

            log.info("License expiration date: {}", licenseExpirationZonedDate);
            log.info("Days from install expiration date: {}", expirationDate);
            // For example, a license ending 2 days from now replaces the default, while one ending
            // in 30 days leaves now plus 5 days; an epoch result is always earlier, so it wins.
            if (licenseExpirationZonedDate.isBefore(expirationDate)) {
                expirationDate = licenseExpirationZonedDate;
            }

            matchStudioGlobalConfiguration.setExpirationDate(expirationDate);
            // The ZonedDateTime string form, with its UTC offset, is what gets encrypted and
            // stored.
            repositoryService.saveDynamicConfigResponseEntity(LIMITED_MATCH_EXPIRATION_DATE, EncryptionUtil.encrypt(expirationDate.toString()));
        }
    }

    public void persistDailySearchLimit() throws IdentityException {
        // LocalDate.now uses the system default zone, not UTC as the expiration date does, so the
        // daily reset follows the server's local midnight.
        LocalDate currentDate = LocalDate.now();
        // Only the remaining-count key is tested; the date key is saved alongside it and is read
        // without a check in the else branch.
        if (!repositoryService.existDynamicConfigResponseEntityByTypeProfile(LIMITED_MATCH_SEARCHES_REMAINING)) {
            // Configure daily searches remaining
            repositoryService.saveDynamicConfigResponseEntity(LIMITED_MATCH_SEARCHES_DATE, EncryptionUtil.encrypt(currentDate.toString()));
            repositoryService.saveDynamicConfigResponseEntity(LIMITED_MATCH_SEARCHES_REMAINING, EncryptionUtil.encrypt(Integer.toString(MAXIMUM_SEARCHES_ALLOWED)));
            usageService.initSearchLimit(currentDate, MAXIMUM_SEARCHES_ALLOWED);
        } else {
            // Grab stored daily search info if present and resolve what remains as of now
            String encryptedDate = repositoryService.getDynamicConfigResponseByTypeProfile(LIMITED_MATCH_SEARCHES_DATE);
            LocalDate dailySearchesDate = LocalDate.parse(EncryptionUtil.decrypt(encryptedDate));

            String encryptedSearchesRemaining = repositoryService.getDynamicConfigResponseByTypeProfile(LIMITED_MATCH_SEARCHES_REMAINING);
            int searchesRemaining = Integer.parseInt(EncryptionUtil.decrypt(encryptedSearchesRemaining));

            // Any mismatch resets the allowance, including a stored date later than today.
            // Example: stored yesterday with 12 left rewrites both keys to today and 500 and
            // passes on 500. Stored today with 12 left writes nothing and passes on 12.
            if (!currentDate.isEqual(dailySearchesDate)) {
                repositoryService.updateDynamicConfigResponseEntity(LIMITED_MATCH_SEARCHES_DATE, EncryptionUtil.encrypt(currentDate.toString()));
                repositoryService.updateDynamicConfigResponseEntity(LIMITED_MATCH_SEARCHES_REMAINING, EncryptionUtil.encrypt(Integer.toString(MAXIMUM_SEARCHES_ALLOWED)));
                searchesRemaining = MAXIMUM_SEARCHES_ALLOWED;
            }

            // UsageService receives the resolved count on every call, whether the keys were
            // created, reset or left as they were.
            usageService.initSearchLimit(currentDate, searchesRemaining);
        }
    }
}
