/*
 * Puts the nonce into the served index HTML: each "__CSP_NONCE__" occurrence becomes the
 * "cspNonce" request attribute set by CspNonceFilter, or an empty string when that attribute is
 * absent.
 */
package fr.brarivan.ocp.infrastructure.security;

import java.util.Optional;

import org.eclipse.sirius.web.infrastructure.configuration.mvc.IIndexProcessor;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.function.ServerRequest;

@Service
public class CspNonceIndexProcessor implements IIndexProcessor {

    private static final String NONCE_ATTR = "cspNonce";
    private static final String NONCE_PLACEHOLDER = "__CSP_NONCE__";

    @Override
    public String process(ServerRequest request, String indexHtml) {
        var attribute = request.servletRequest().getAttribute(NONCE_ATTR);
        var nonce = Optional.ofNullable(attribute).map(Object::toString).orElse("");
        return indexHtml.replace(NONCE_PLACEHOLDER, nonce);
    }
}
