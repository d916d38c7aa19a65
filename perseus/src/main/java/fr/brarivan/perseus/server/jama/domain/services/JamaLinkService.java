/*
 * Recognises Jama links that encode a typed OSLC link and converts between their description text
 * and an OSLC link type URI. A link qualifies when its URL path has the
 * oslc/model/project/id/segment form and its description ends with a bracketed prefix:name. The
 * prefix is turned into a namespace through the project's OSLC linking configuration, or through
 * the default configuration when the project has none. createLinkDescription builds the same
 * description form in the other direction.
 */
package fr.brarivan.perseus.server.jama.domain.services;

import fr.brarivan.perseus.server.jama.domain.api.IJamaLinkService;
import fr.brarivan.perseus.server.jama.dto.JamaLinkDTO;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationHelper;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationService;

import java.net.URI;
import java.nio.file.Path;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class JamaLinkService implements IJamaLinkService {

    /**
     * Requires a whitespace run followed by [prefix:name] at the end, where neither part may
     * contain brackets, colons or whitespace. For "Refines goal [ex:refines]", the grouped pattern
     * gives title "Refines goal", prefix "ex" and name "refines".
     */
    private static final String JAMA_LINK_DESC_REGEX = "^.*\\s+\\[[^\\[\\]:\\s]+:[^\\[\\]:\\s]+\\]$";

    private static final String JAMA_LINK_DESC_REGEX_WITH_GROUPS = "^(?<title>.*)\\s+\\[(?<prefix>[^\\[\\]:\\s]+):(?<name>[^\\[\\]:\\s]+)\\]$";

    private IOslcLinkingConfigurationService oslcLinkingConfigurationService;

    public JamaLinkService(IOslcLinkingConfigurationService oslcLinkingConfigurationService) {
        this.oslcLinkingConfigurationService = Objects.requireNonNull(oslcLinkingConfigurationService);
    }

    @Override
    public boolean test(JamaLinkDTO jamaLinkDto) {
        // getLinkTypeUri and getLinkTitle do not repeat these checks and throw
        // IllegalArgumentException when the description fails them.
        return isModelObjectUrl(jamaLinkDto.url()) && isPerseusLinkDescription(jamaLinkDto.description());
    }

    @Override
    public String getLinkTypeUri(JamaLinkDTO jamaLink) {
        String projectId = extractProjectId(jamaLink.url());
        IOslcLinkingConfigurationHelper helper = this.oslcLinkingConfigurationService.findOslcConfiguration(projectId)
                .orElseGet(this.oslcLinkingConfigurationService::getDefaultOslcConfiguration);
        return extractLinkTypeUri(helper, jamaLink.description());
    }

    @Override
    public String getLinkTitle(JamaLinkDTO jamaLink) {
        return extractLinkTitle(jamaLink.description());
    }

    @Override
    public String createLinkDescription(String projectId, String linkTypeUri, String linkTitle) {
        IOslcLinkingConfigurationHelper helper = this.oslcLinkingConfigurationService.findOslcConfiguration(projectId)
                .orElseGet(this.oslcLinkingConfigurationService::getDefaultOslcConfiguration);
        // Writes the title, a space and the prefixed name in brackets, so when getPrefixedName
        // returns prefix:name the result matches the pattern that getLinkTitle and getLinkTypeUri
        // read.
        return String.format("%s [%s]", linkTitle, helper.getPrefixedName(URI.create(linkTypeUri)));
    }

    private boolean isModelObjectUrl(String url) {
        try {
            URI uri = URI.create(url);
            // Any failure, such as a null or malformed URL, a URI with no path or a non-numeric id
            // segment, reaches the catch and yields false. /oslc/model/p1/42/x passes, while an id
            // of 0 or a sixth segment fails.
            Path path = Path.of(uri.getPath());
            // 0:'oslc' 1:'model' 2:'<project-id>' 3:'<positive numeric id>' 4:'<last segment>'
            return path.getNameCount() == 5 && "oslc".equals(path.getName(0).toString())
                    && "model".equals(path.getName(1).toString())
                    && Integer.parseInt(path.getName(3).toString()) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private String extractProjectId(String modelObjectUrl) {
        URI uri = URI.create(modelObjectUrl);
        Path path = Path.of(uri.getPath());
        // Takes the third segment without checking the path's shape, so the result is only
        // meaningful for a URL that passes isModelObjectUrl.
        return path.getName(2).toString();
    }

    private boolean isPerseusLinkDescription(String description) {
        return description.matches(JAMA_LINK_DESC_REGEX);
    }

    private String extractLinkTypeUri(IOslcLinkingConfigurationHelper helper, String desc) {
        Pattern pattern = Pattern.compile(JAMA_LINK_DESC_REGEX_WITH_GROUPS);
        Matcher matcher = pattern.matcher(desc);
        if (matcher.matches()) {
            String prefix = matcher.group("prefix");
            String name = matcher.group("name");
            // The name is appended directly to the namespace URI with no separator added, so
            // namespace N with name refines gives N immediately followed by refines.
            return helper.findNsURIForPrefix(prefix)
                    .map(namespace -> namespace + name)
                    .orElseThrow(() -> new IllegalArgumentException(
                            String.format("The OSLC Linking configuration does not define any namespace with prefix '%s'. Please fix the OSLC Linking configuration",
                                    prefix)));
        } else {
            throw new IllegalArgumentException("The given link description does not contain the required information.");
        }
    }

    private String extractLinkTitle(String desc) {
        Pattern pattern = Pattern.compile(JAMA_LINK_DESC_REGEX_WITH_GROUPS);
        Matcher matcher = pattern.matcher(desc);
        if (matcher.matches()) {
            return matcher.group("title");
        } else {
            throw new IllegalArgumentException("The given link description does not contain the required information.");
        }
    }

}
