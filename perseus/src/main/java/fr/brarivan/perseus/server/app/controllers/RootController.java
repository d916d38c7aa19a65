/*
 * Maps the root path to a server-side forward to /projects/, so the browser keeps "/" in its
 * address bar.
 */
package fr.brarivan.perseus.server.app.controllers;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class RootController {

    @RequestMapping("/")
    public String root() {
        return "forward:/projects/";
    }
}
