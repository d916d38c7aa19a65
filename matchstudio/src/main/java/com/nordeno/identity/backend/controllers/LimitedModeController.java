/*
 * Answers /rs/mode with an installation mode that is always LIMITED, together with the expiration
 * date held by the global configuration. The bean is registered only when the intellij-server-mode
 * property equals "limited". Because of matchIfMissing, it is also registered when that property
 * is absent.
 */
package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;
import com.nordeno.identity.common.beans.rest.InstallationMode;
import com.nordeno.identity.common.enums.ModeEnum;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController(value = "limited-mode-controller")
@ConditionalOnProperty(name = "intellij-server-mode", havingValue = "limited", matchIfMissing = true)
@RequestMapping("/rs/mode")
public class LimitedModeController {
    /**
     * Read on each request, so the reported expiration is whatever the configuration returns at
     * that moment.
     */
    private final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration;

    @Autowired
    public LimitedModeController(MatchStudioGlobalConfiguration matchStudioGlobalConfiguration) {
        this.matchStudioGlobalConfiguration = matchStudioGlobalConfiguration;
    }

    /**
     * Needs no permission. The mode is fixed and only the expiration comes from configuration.
     */
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public InstallationMode getInstallationMode() {
        return InstallationMode.builder()
                .mode(ModeEnum.LIMITED)
                .expiration(matchStudioGlobalConfiguration.getLimitedMatchStudioExpirationDate())
                .build();
    }
}
