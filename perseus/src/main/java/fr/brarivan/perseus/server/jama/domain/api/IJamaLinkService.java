/*
 * Acts as a Predicate over Jama links through test, and derives a link's type URI, title and new
 * description text.
 */
package fr.brarivan.perseus.server.jama.domain.api;

import fr.brarivan.perseus.server.jama.dto.JamaLinkDTO;

import java.util.function.Predicate;

public interface IJamaLinkService extends Predicate<JamaLinkDTO> {

    @Override
    boolean test(JamaLinkDTO link);

    String getLinkTypeUri(JamaLinkDTO link);

    String getLinkTitle(JamaLinkDTO link);

    String createLinkDescription(String sourceUri, String type, String targetUri);
}
