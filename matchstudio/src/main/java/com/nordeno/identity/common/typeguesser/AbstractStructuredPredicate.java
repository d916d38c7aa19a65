/*
 * Matches non-text document types against structured files: the detected MIME type must be in
 * getMimeTypes, and then the subclass's checkFields inspects the content. Hints go to the linked
 * guesser after the MIME check but before checkFields, so they are set even when checkFields
 * returns false.
 */
package com.nordeno.identity.common.typeguesser;

import com.nordeno.identity.common.exceptions.IdentityDocumentTypeDetectionException;
import com.nordeno.identity.common.exceptions.IdentityFileDetectionException;
import com.nordeno.identity.common.model.DocumentType;

import java.io.IOException;
import java.util.Set;
import java.util.function.BiPredicate;

import org.apache.tika.exception.TikaException;
import org.springframework.core.io.InputStreamSource;

public abstract class AbstractStructuredPredicate implements BiPredicate<TikaGuessSource, DocumentType>, ParsingAdverter {

    /**
     * Set through setDocumentTypeGuesser; while null, no hints are recorded.
     */
    private DocumentTypeGuesser<?> documentTypeGuesser;

    public abstract Set<String> getMimeTypes();

    abstract boolean checkFields(InputStreamSource inputStreamSource, DocumentType documentType)
            throws IOException;

    /**
     * Tika and I/O failures become an unchecked IdentityFileDetectionException, which passes
     * through the catch in test unchanged.
     */
    boolean checkSource(TikaGuessSource source) {
        try {
            return getMimeTypes().contains(TikaGuessHandler.getMediaType(source).toString());
        } catch (TikaException | IOException ex) {
            IdentityFileDetectionException docTypeEx =
                    new IdentityFileDetectionException("An error occurred during document type detection while inspecting the document");
            docTypeEx.addSuppressed(ex);
            throw docTypeEx;
        }
    }

    @Override
    public final void setDocumentTypeGuesser(DocumentTypeGuesser<?> documentTypeGuesser) {
        this.documentTypeGuesser = documentTypeGuesser;
    }

    @Override
    public boolean test(TikaGuessSource tikaGuessSource, DocumentType documentType) {
        //Only match if the configured doctype is expected not to be a text type
        if ("text".equalsIgnoreCase(documentType.getTypeName())) {
            return false;
        }

        try {
            if (!checkSource(tikaGuessSource)) {
                return false;
            }

            if (null != documentTypeGuesser) {
                documentTypeGuesser.setParserHints(getHints());
            }

            // An IOException from checkFields is rethrown as
            // IdentityDocumentTypeDetectionException with the cause suppressed.
            return checkFields(tikaGuessSource.getStreamSource(), documentType);
        } catch (IOException ex) {
            IdentityDocumentTypeDetectionException docTypeEx =
                    new IdentityDocumentTypeDetectionException("An error occurred during document type detection while inspecting the document");
            docTypeEx.addSuppressed(ex);
            throw docTypeEx;
        }
    }
}
