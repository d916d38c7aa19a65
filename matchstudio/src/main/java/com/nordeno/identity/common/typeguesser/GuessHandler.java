package com.nordeno.identity.common.typeguesser;

import com.nordeno.identity.common.exceptions.IdentityDocumentTypeDetectionException;
import com.nordeno.identity.common.model.DocumentType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Determines document type during guessing process.
 * Defines actions of each element in a chain.
 */
public interface GuessHandler {
    /**
     * Sets next guessHandler in a chain.
     *
     * @param handler guessHandler.
     */
    void setNext(GuessHandler handler);

    /**
     * Determines document type based on a content string.
     * Can be a document mime-type or structured field.
     *
     * @param content String to check
     * @return DocumentType or Optional.empty() if type cannot be determined
     */
    Optional<DocumentType> guess(String content);

    /**
     * Determines document type based on a guess source.
     *
     * @param guessSource guess source
     * @return DocumentType or Optional.empty() if type cannot be determined
     */
    default Optional<DocumentType> guess(TikaGuessSource guessSource) {
        // The stream is closed once the guess returns, even when the String overload throws.
        try (InputStream inputStream = guessSource.getStreamSource().getInputStream()) {
            return guess(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // Failures opening or closing the stream become an unchecked detection exception, so
            // callers of guess need no throws clause.
            throw new IdentityDocumentTypeDetectionException("An error occured during document type detection", ex);
        }
    }


    /**
     * Gets DocumentType.
     *
     * @return DocumentType
     */
    DocumentType getType();
}
