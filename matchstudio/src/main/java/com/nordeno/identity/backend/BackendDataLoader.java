/*
 * Seeds the backend's stored data once at startup, because Spring Boot calls run on every
 * CommandLineRunner after the context is ready. Supported languages, language pairs and default
 * users are written on every start. Expiration and daily-limit data are added only in limited
 * mode. The configuration lock then picks one of two paths: with the lock enabled, the app is only
 * flagged as initialized; without it, the local Elastic server, the default project with its
 * samples, and the index imports are set up in a fixed order.
 */
package com.nordeno.identity.backend;

import com.nordeno.identity.backend.components.AppInitialized;
import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;
import com.nordeno.identity.backend.initializers.IndexDataInitializer;
import com.nordeno.identity.backend.initializers.LanguageDataInitializer;
import com.nordeno.identity.backend.initializers.LimitedDataInitializer;
import com.nordeno.identity.backend.initializers.ProjectDataInitializer;
import com.nordeno.identity.backend.initializers.ServerDataInitializer;
import com.nordeno.identity.backend.initializers.UserDataInitializer;
import com.nordeno.identity.backend.utils.DataLoaderUtils;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.model.RecordCompareTemplateField;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.common.model.SupportedLanguage;
import com.nordeno.identity.common.model.SupportedLanguagePair;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * Takes care of initializing the data for the Identity back end.
 */
@Component
@Slf4j
public class BackendDataLoader implements CommandLineRunner {

    /**
     * Each initializer owns one area of seed data and is injected through the constructor; run
     * only decides which of them are called and in what order.
     */
    private final LanguageDataInitializer languageDataInitializer;
    private final UserDataInitializer userDataInitializer;
    private final LimitedDataInitializer limitedDataInitializer;
    private final ServerDataInitializer serverDataInitializer;
    private final ProjectDataInitializer projectDataInitializer;
    private final IndexDataInitializer indexDataInitializer;
    private final AppInitialized appInitialized;
    private final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Constructor for BackendDataLoader.
     *
     * @param languageDataInitializer languageDataInitializer
     * @param userDataInitializer userDataInitializer
     * @param limitedDataInitializer limitedDataInitializer
     * @param serverDataInitializer serverDataInitializer
     * @param projectDataInitializer projectDataInitializer
     * @param indexDataInitializer indexDataInitializer
     * @param appInitialized appInitialized
     * @param matchStudioGlobalConfiguration matchStudioGlobalConfiguration
     */
    public BackendDataLoader(final LanguageDataInitializer languageDataInitializer, final UserDataInitializer userDataInitializer, final LimitedDataInitializer limitedDataInitializer, final ServerDataInitializer serverDataInitializer, final ProjectDataInitializer projectDataInitializer, final IndexDataInitializer indexDataInitializer,
            final AppInitialized appInitialized,
            final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration) {
        this.languageDataInitializer = languageDataInitializer;
        this.userDataInitializer = userDataInitializer;
        this.limitedDataInitializer = limitedDataInitializer;
        this.serverDataInitializer = serverDataInitializer;
        this.projectDataInitializer = projectDataInitializer;
        this.indexDataInitializer = indexDataInitializer;
        this.appInitialized = appInitialized;
        this.matchStudioGlobalConfiguration = matchStudioGlobalConfiguration;
    }

    /**
     * Calls DataLoaderUtils to load .yml data and loads them into respective data placeholders.
     */
    @Override
    public void run(final String... args) throws IOException, IdentityException {
        // Each persist call gets a loader built for the exact model class it stores, so languages
        // and language pairs are read as separate typed inputs.
        languageDataInitializer.persistSupportedLanguages(DataLoaderUtils.createYamlLoader(SupportedLanguage.class));
        languageDataInitializer.persistSupportedLanguagePairs(DataLoaderUtils.createYamlLoader(SupportedLanguagePair.class));
        userDataInitializer.persistDefaultUsers();

        // This method writes limited-mode data only when the flag is on; it never removes that
        // data when the flag is off.
        if (matchStudioGlobalConfiguration.isInLimitedMode()) {
            limitedDataInitializer.persistExpirationDate(matchStudioGlobalConfiguration);
            limitedDataInitializer.persistDailySearchLimit();
        }

        // With the lock enabled, none of the server, project or index steps below run, and the
        // initialized flag is set here directly.
        if (matchStudioGlobalConfiguration.getConfigurationLockStatus().isEnabled()) {
            appInitialized.setInitialized(true);
        } else {
            // The server record is persisted before loadLocalElastic runs, and the steps keep that
            // order.
            serverDataInitializer.persistLocalElasticServer(DataLoaderUtils.createYamlLoader(Server.class));
            serverDataInitializer.loadLocalElastic();
            // The project steps must come before importOfacList, which reads getSampleProjectId
            // from the same initializer.
            projectDataInitializer.persistDefaultProject();
            projectDataInitializer.persistSampleRecordCompareTemplate(DataLoaderUtils.createYamlLoader(RecordCompareTemplateField.class), matchStudioGlobalConfiguration);
            projectDataInitializer.persistDefaultParameterProfile();
            projectDataInitializer.persistSampleMatchConfiguration(matchStudioGlobalConfiguration);
            // In the unlocked path appInitialized is not set in this method; it is only handed to
            // the import, together with the sample project id.
            indexDataInitializer.importOfacList(projectDataInitializer.getSampleProjectId(), matchStudioGlobalConfiguration, appInitialized);
            indexDataInitializer.importBatchSearchForTour();
            // The scheduler job is created last, after both imports have been called.
            indexDataInitializer.createOrUpdateOfacSchedulerJob();
        }
    }
}
