/*
 * Serves application info: it marks that the signed-in user has seen the welcome modal, decides
 * whether the system is still at first login, and reports version data. User state is read and
 * written through the user repository. For product versions, a stored server is looked up through
 * repositoryService, then a version query is submitted for it through dataClientService. Apart
 * from injected settings, the service keeps no state between calls.
 */
package com.nordeno.identity.backend.services;

import com.nordeno.identity.common.beans.rest.IsFirstLoginRB;
import com.nordeno.identity.common.beans.rest.ProductVersionRB;
import com.nordeno.identity.common.beans.rest.SupportedServerVersionsRB;
import com.nordeno.identity.common.constants.MatchStudioConstants;
import com.nordeno.identity.common.exceptions.MatchConfigurationException;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.servers.GetRNIVersionInfoAction;
import com.nordeno.identity.data.entities.MatchStudioUserEntity;
import com.nordeno.identity.data.repositories.MatchStudioUserRepository;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class InfoService {

    private final RepositoryService repositoryService;

    private final DataClientService dataClientService;

    private final MatchStudioUserRepository matchStudioUserRepository;

    /**
     * Filled from app.version; it is returned as rmsVersion in product versions and by
     * getMatchStudioVersion.
     */
    @Value("${app.version}")
    private String appVersion;

    /**
     * Falls back to "admin" when the property is not set.
     */
    @Value("${matchstudio.admin.password:admin}")
    private String adminPassword;

    @Autowired
    public InfoService(RepositoryService repositoryService,
                       DataClientService dataClientService,
                       MatchStudioUserRepository matchStudioUserRepository) {
        this.repositoryService = repositoryService;
        this.dataClientService = dataClientService;
        this.matchStudioUserRepository = matchStudioUserRepository;
    }

    /**
     * Nothing happens when there is no authentication, it is not authenticated, or no stored user
     * has that name; a repeated call only saves the same flag again.
     */
    public void setWelcomeModalBeenSeen() {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (null != authentication && authentication.isAuthenticated()) {
            final String username = authentication.getName();
            matchStudioUserRepository.findByUsername(username)
                .ifPresent(user -> {
                    user.setWelcomeModalBeenSeen(true);
                    matchStudioUserRepository.save(user);
                });
        }
    }

    public IsFirstLoginRB getIsFirstLogin() {
        List<MatchStudioUserEntity> allUsers = matchStudioUserRepository.findAll();

        // Example: users admin and bob, both with temporary passwords, give true; once bob has a
        // real password the result is false. With no users at all, allMatch is true but anyMatch
        // is false, so the result is false.
        boolean isFirstLogin = allUsers.stream().allMatch(MatchStudioUserEntity::isTemporaryPassword)
            && allUsers.stream().anyMatch(user -> "admin".equals(user.getUsername()));

        // The default admin credentials are sent only while isFirstLogin holds; otherwise both
        // fields are null. The password is sent only while matchstudio.admin.password keeps the
        // built-in "admin", so a password set there is never shown.
        return IsFirstLoginRB.builder()
            .isFirstLogin(isFirstLogin)
            .defaultAdminUsername(isFirstLogin ? "admin" : null)
            .defaultAdminPassword(isFirstLogin && "admin".equals(adminPassword) ? "admin" : null)
            .build();
    }

    public ProductVersionRB getProductVersions(Long serverId) {
        final Server server = repositoryService.findServerById(serverId);
        try {
            final GetRNIVersionInfoAction versionInfo = GetRNIVersionInfoAction.submit(dataClientService, server);
            // A missing SDK or ES version fails the whole request rather than returning partial
            // version info.
            if (versionInfo.getRniSDKVersion() == null || versionInfo.getRniESVersion() == null) {
                throw new MatchConfigurationException("Issue getting Match versions");
            }

            return ProductVersionRB.builder()
                .rmsVersion(appVersion)
                .rniEsVersion(versionInfo.getRniESVersion())
                .rniSdkVersion(versionInfo.getRniSDKVersion())
                .serverType(server.getServerType())
                .build();
        } catch (IOException | RuntimeException e) {
            // IOExceptions and runtime failures from the server lookup or the version query reach
            // callers as one exception type, with the cause kept.
            throw new MatchConfigurationException("Issue getting Match versions", e);
        }

    }

    public String getMatchStudioVersion() {
        return appVersion;
    }

    /**
     * The values come from constants, so they state what this application supports, not what any
     * connected server runs.
     */
    public SupportedServerVersionsRB getSupportedServerVersions() {
        return SupportedServerVersionsRB.builder()
            .osVersion(MatchStudioConstants.OPEN_SEARCH_VERSION)
            .esVersion(MatchStudioConstants.ELASTICSEARCH_VERSION)
            .build();
    }
}
