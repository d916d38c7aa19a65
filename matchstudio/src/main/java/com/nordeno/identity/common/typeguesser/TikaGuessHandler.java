/*
 * Forms a chain of responsibility for guessing a document type. Each handler tests a source
 * against its own document type with an injected predicate and, on failure, forwards the source to
 * the next handler, returning empty when the chain ends. The static helpers detect a source's
 * media type with Tika's detector, passing the filename and any declared content type as metadata.
 * Before detecting, they consult a shared static map keyed by filename.
 */
package com.nordeno.identity.common.typeguesser;

import com.nordeno.identity.common.DocumentTypeBuilder;
import com.nordeno.identity.common.model.DocumentType;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiPredicate;

import lombok.extern.slf4j.Slf4j;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

@Slf4j
public class TikaGuessHandler implements GuessHandler {
    /**
     * Shared by all handlers and threads and keyed by filename only, so two files with the same
     * name resolve to the same entry.
     */
    private static final ConcurrentMap<String, MediaType> DETECTED_MEDIATYPES = new ConcurrentHashMap<>();

    private final DocumentType documentType;
    private final BiPredicate<TikaGuessSource, DocumentType> guessResolver;
    private Optional<GuessHandler> nextInChain;

    /**
     * constructor with documentType defaulted to text
     * @param guessResolver The predicate deciding whether a source matches the document type
     */
    public TikaGuessHandler(final BiPredicate<TikaGuessSource, DocumentType> guessResolver) {
        nextInChain = Optional.empty();
        // The single-argument form builds a type named "text" with nothing else set.
        this.documentType = DocumentTypeBuilder.makeBuilder().setTypeName("text").build();
        this.guessResolver = guessResolver;
    }

    public TikaGuessHandler(final DocumentType documentType, final BiPredicate<TikaGuessSource, DocumentType> guessResolver) {
        nextInChain = Optional.empty();
        this.documentType = documentType;
        this.guessResolver = guessResolver;
    }

    /**
     * Appends to the tail rather than replacing the next handler. For example, a.setNext(b) then
     * a.setNext(c) yields a→b→c, because the call recurses down the existing chain.
     */
    @Override
    public void setNext(GuessHandler nextInChain) {
        if (this.nextInChain.isPresent()) {
            this.nextInChain.get().setNext(nextInChain);
        } else {
            this.nextInChain = Optional.of(nextInChain);
        }
    }

    /**
     * String content never matches here; this handler only works on a TikaGuessSource.
     */
    @Override
    public Optional<DocumentType> guess(final String content) {
        return Optional.empty();
    }

    @Override
    public Optional<DocumentType> guess(final TikaGuessSource guessSource) {

        // The first handler whose predicate accepts the source wins, and later handlers are not
        // consulted.
        if (guessResolver.test(guessSource, this.getType())) {
            return Optional.of(this.getType());
        } else {
            var next = this.getNext();
            if (next.isPresent()) {
                return next.get().guess(guessSource);
            }
        }
        return Optional.empty();
    }

    static MediaType getMediaType(final String filename, final TikaInputStream inputStream) throws IOException, TikaException {
        return provideMediaType(filename, inputStream, Optional.empty());
    }

    private static MediaType provideMediaType(final String filename, final TikaInputStream inputStream, final Optional<String> contentType) throws TikaException, IOException {
        MediaType mediaType;
        if (DETECTED_MEDIATYPES.containsKey(filename)) {
            mediaType = DETECTED_MEDIATYPES.get(filename);
            log.debug("Mediatype from cache: {} - {}", filename, mediaType);
        } else {
            final TikaConfig tika = new TikaConfig();
            final Metadata metadata = new Metadata();
            metadata.set("resourceName", filename);
            // A declared type, such as one from an upload, is added as a detection hint alongside
            // the filename.
            contentType.ifPresent(s -> metadata.set("Content-Type", s));
            mediaType = tika.getDetector().detect(inputStream, metadata);
            log.debug("Mediatype from Tika: {} - {}", filename, mediaType);
        }
        return mediaType;
    }

    static MediaType getMediaType(final TikaGuessSource guessSource) throws IOException, TikaException {
        final String filename = guessSource.getFilename();
        // The stream is opened fresh from the source and closed after detection.
        try (TikaInputStream inputStream = TikaInputStream.get(guessSource.getStreamSource().getInputStream())) {
            return provideMediaType(filename, inputStream, guessSource.getContentType());
        }
    }

    public Optional<GuessHandler> getNext() {
        return nextInChain;
    }

    @Override
    public DocumentType getType() {
        return this.documentType;
    }
}
