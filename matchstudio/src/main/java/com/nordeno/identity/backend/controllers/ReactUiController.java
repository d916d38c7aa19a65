/*
 * Forwards browser requests under the listed client-side route prefixes to /index.html. A reload
 * or deep link on those paths therefore serves the single-page UI page.
 */
package com.nordeno.identity.backend.controllers;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class ReactUiController {

    @RequestMapping(value = {
            "/dashboard/**",
            "/search/**",
            "/compare/**",
            "/evaluate/**",
            "/configure/**",
            "/servers/**",
            "/login/**",
            "/user-profile/**",
            "/help/**",
            "/users/**",
            "/manage/projects/**",
            "/manage/servers/**"
    })
    public String forwardToIndex() {
        return "forward:/index.html";
    }
}
