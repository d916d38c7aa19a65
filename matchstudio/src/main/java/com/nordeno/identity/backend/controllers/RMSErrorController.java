/*
 * Answers requests routed to /error with a fixed HTML page saying the page was not found, with a
 * link back to the site root.
 */
package com.nordeno.identity.backend.controllers;

import org.springframework.boot.webmvc.error.ErrorController;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RMSErrorController implements ErrorController {

    @RequestMapping("/error")
    public String errorMessage() {
        return "<h1>Error: Page not found</h1>Click below to return to Match Studio</br>" +
                "<a href='/'>Home</a>";
    }
}
