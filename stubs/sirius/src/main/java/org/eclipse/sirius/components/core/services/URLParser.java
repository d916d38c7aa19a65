// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.services;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.sirius.components.core.api.IURLParser;
import org.springframework.stereotype.Service;

/**
 * Reads the query parameters of a URL (after its "?"), each name with its decoded values in order.
 */
@Service
public class URLParser implements IURLParser {

    @Override
    public Map<String, List<String>> getParameterValues(String url) {
        Map<String, List<String>> parameters = new LinkedHashMap<>();
        int start = url.indexOf('?');
        if (start >= 0) {
            for (String pair : url.substring(start + 1).split("&")) {
                if (!pair.isEmpty()) {
                    int equals = pair.indexOf('=');
                    String name = URLDecoder.decode(equals >= 0 ? pair.substring(0, equals) : pair, StandardCharsets.UTF_8);
                    String value = equals >= 0 ? URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8) : "";
                    parameters.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
                }
            }
        }
        return parameters;
    }
}
