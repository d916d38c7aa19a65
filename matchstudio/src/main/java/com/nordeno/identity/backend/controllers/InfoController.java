/*
 * Serves application information under /rs/info: product versions with or without a server,
 * whether startup initialization has finished, the supported server versions, and the first-login
 * flag. It also records that the welcome modal has been seen. None of these endpoints carries
 * @PreAuthorize, and each one passes through to InfoService or reads the AppInitialized flag.
 */
package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.components.AppInitialized;
import com.nordeno.identity.backend.services.InfoService;
import com.nordeno.identity.common.beans.rest.IsFirstLoginRB;
import com.nordeno.identity.common.beans.rest.ProductVersionRB;
import com.nordeno.identity.common.beans.rest.ServerInitializedRB;
import com.nordeno.identity.common.beans.rest.SupportedServerVersionsRB;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@RequestMapping("/rs/info")
public class InfoController {
    private final InfoService infoService;
    private final AppInitialized appInitialized;

    @Autowired
    public InfoController(AppInitialized appInitialized, InfoService infoService) {
        this.appInitialized = appInitialized;
        this.infoService = infoService;
    }

    @GetMapping(value = "/product-versions/{serverId}", produces = APPLICATION_JSON_VALUE)
    public ProductVersionRB getProductVersion(@PathVariable String serverId) {
        return infoService.getProductVersions(Long.parseLong(serverId));
    }

    @GetMapping(value = "/product-versions", produces = APPLICATION_JSON_VALUE)
    public ProductVersionRB getProductVersionsNoServer() {
        // Without a server, only the MatchStudio version is filled in; the server's engine
        // version, SDK version and server type are left null.
        return ProductVersionRB.builder()
                .rmsVersion(infoService.getMatchStudioVersion())
                .rniEsVersion(null)
                .rniSdkVersion(null)
                .serverType(null)
                .build();
    }

    @GetMapping(value = "/server-initialized", produces = APPLICATION_JSON_VALUE)
    public ServerInitializedRB isInitialized() {
        // The flag is read on each request, so polling this endpoint shows when initialization
        // completes.
        return ServerInitializedRB.builder().serverInitialized(appInitialized.isInitialized()).build();
    }

    @PutMapping(value = "/welcome-modal-been-seen", produces = APPLICATION_JSON_VALUE)
    public void setWelcomeModalBeenSeen() {
        infoService.setWelcomeModalBeenSeen();
    }

    @GetMapping(value = "/supported-server-versions", produces = APPLICATION_JSON_VALUE)
    public SupportedServerVersionsRB getSupportedServerVersions() {
        return infoService.getSupportedServerVersions();
    }

    @GetMapping(value = "/is-first-login", produces = APPLICATION_JSON_VALUE)
    public IsFirstLoginRB isFirstLogin() {
        return infoService.getIsFirstLogin();
    }
}
