/*
 * Logs one info message after Spring Boot startup completes, but only when the nodocker or default
 * profile is active.
 */
package com.nordeno.identity.common;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({"nodocker","default"})
@Slf4j
public class ApplicationStartupNotifier implements CommandLineRunner {

    @Override
    public void run(String... args){
        log.info("Match Studio Module startup finished");
    }
}
