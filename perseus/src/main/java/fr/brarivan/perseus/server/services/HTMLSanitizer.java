/*
 * Cleans user-supplied HTML with an OWASP policy that keeps common block and inline formatting,
 * styling, standard URL protocols plus "hlink", links with href, and font with size, and drops
 * everything else. Each dropped tag or attribute is reported to a listener that logs it at debug
 * level.
 */
package fr.brarivan.perseus.server.services;

import java.util.Arrays;

import org.owasp.html.HtmlChangeListener;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HTMLSanitizer {

    final static Logger LOGGER = LoggerFactory.getLogger(HTMLSanitizer.class);

    public String sanitizeHTML(String description) {
        // The builder and the policy are created again on every call, so a change to this chain
        // applies on the next call.
        HtmlPolicyBuilder builder = new HtmlPolicyBuilder()
                .allowCommonBlockElements()
                .allowCommonInlineFormattingElements()
                .allowStandardUrlProtocols()
                .allowStyling()
                .allowUrlProtocols("hlink")
                .allowElements("a")
                .allowAttributes("href").onElements("a")
                .allowElements("font")
                .allowAttributes("size").onElements("font");

        PolicyFactory policy = builder.toFactory();
        // The trailing argument passes this sanitizer as the context that the listener receives
        // with each discard.
        return policy.sanitize(description, new HtmlChangeListener<>() {
            @Override
            public void discardedTag(HTMLSanitizer context, String elementName) {
                // The level check skips building the log string when debug is off.
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("discarded tag " + elementName);
                }
            }

            @Override
            public void discardedAttributes(HTMLSanitizer context, String elementName, String... attributeNames) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("discarded attributes " + elementName + "." + Arrays.toString(attributeNames));
                }
            }
        }, this);
    }
}
