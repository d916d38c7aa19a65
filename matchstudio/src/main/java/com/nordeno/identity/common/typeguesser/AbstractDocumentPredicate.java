/*
 * Matches only document types named text against files whose detected MIME type is in the
 * subclass's set. On a match it pushes this predicate's hints into the linked DocumentTypeGuesser,
 * if one is set. Any detection failure is rethrown as IdentityFileDetectionException with the
 * cause attached as suppressed.
 */
package com.nordeno.identity.common.typeguesser;

import com.nordeno.identity.common.exceptions.IdentityFileDetectionException;
import com.nordeno.identity.common.model.DocumentType;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiPredicate;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.mime.MediaType;

/**
 * Abstract Document BiPredicate class.
 */
public abstract class AbstractDocumentPredicate
        implements BiPredicate<TikaGuessSource, DocumentType>, ParsingAdverter {

    /**
     * Set through setDocumentTypeGuesser; while null, a match still returns true but records no
     * hints.
     */
    private DocumentTypeGuesser<?> documentTypeGuesser;

    abstract Set<String> getMimeTypes();

    @Override
    public void setDocumentTypeGuesser(DocumentTypeGuesser<?> documentTypeGuesser) {
        this.documentTypeGuesser = documentTypeGuesser;
    }

    @Override
    public boolean test(TikaGuessSource guessSource, DocumentType documentType) {
        // Only match if the configured doctype is expected to be a text type
        if (!"text".equalsIgnoreCase(documentType.getTypeName())) {
            return false;
        }

        // try-with-resources closes the stream, and MIME detection uses both the filename and the
        // content.
        try (InputStream is = guessSource.getStreamSource().getInputStream()) {
            // Detect if the mime type matches
            final MediaType mediaType = TikaGuessHandler.getMediaType(guessSource.getFilename(), TikaInputStream.get(is));
            if (getMimeTypes().contains(mediaType.toString())) {
                if (null != documentTypeGuesser) {
                    documentTypeGuesser.setParserHints(getHints());
                }
                return true;
            }
            return false;
        } catch (Exception ex) {
            IdentityFileDetectionException docTypeEx =
                    new IdentityFileDetectionException("An error occurred during file type detection while inspecting the document");
            docTypeEx.addSuppressed(ex);
            throw docTypeEx;
        }
    }

}
