/*
 * Wraps the head of a guess-handler chain and turns an empty result into
 * IdentityDocumentTypeNotFoundException. One static factory builds a chain of header-predicate
 * handlers, the other a chain of Tika-based predicates that keep a reference back to the guesser.
 * Those predicates write parser hints into the guesser while a guess runs, so getParserHints
 * reflects the last predicate that set them.
 */
package com.nordeno.identity.common.typeguesser;

import com.nordeno.identity.common.exceptions.IdentityDocumentTypeDetectionException;
import com.nordeno.identity.common.exceptions.IdentityDocumentTypeNotFoundException;
import com.nordeno.identity.common.model.DocumentType;
import com.nordeno.identity.common.model.ParserHint;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class DocumentTypeGuesser<T extends GuessHandler> {

    private final T genesisGuessHandler;

    /**
     * Starts empty; predicates in this package replace it through setParserHints.
     */
    private Set<ParserHint> parserHints = EnumSet.noneOf(ParserHint.class);

    public DocumentTypeGuesser(T guesser) {
        this.genesisGuessHandler = guesser;
    }

    void setParserHints(Set<ParserHint> parserHints) {
        this.parserHints = Collections.unmodifiableSet(parserHints);
    }

    public Set<ParserHint> getParserHints() {
        return Collections.unmodifiableSet(this.parserHints);
    }

    /**
     * Appends through the head's setNext, so handlers are reached in the order they were added.
     */
    public void addHandler(T handler) {
        genesisGuessHandler.setNext(handler);
    }

    public T getGuesser() {
        return genesisGuessHandler;
    }

    public DocumentType guessDocumentType(String content) {
        return genesisGuessHandler.guess(content).orElseThrow(IdentityDocumentTypeNotFoundException::new);
    }

    public DocumentType guessDocumentType(TikaGuessSource guessSource) {
        return genesisGuessHandler.guess(guessSource).orElseThrow(IdentityDocumentTypeNotFoundException::new);
    }

    /**
     * Reads the whole stream as UTF-8 text and guesses from that; readAllBytes leaves the stream
     * open for the caller.
     */
    public DocumentType guessDocumentType(InputStream inputStream) {
        String content;
        try {
            content = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return genesisGuessHandler.guess(content).orElseThrow(IdentityDocumentTypeNotFoundException::new);
    }

    /**
     * Skips text and manual types, shares one HeaderPredicate among all handlers and links them in
     * list order, so [text, A, B] gives the chain A then B. If no type is left, there is no head
     * and creation fails.
     */
    public static DocumentTypeGuesser<DefaultGuessHandler> createDefaultDocTypeGuesser(List<DocumentType> documentTypes) {
        Optional<DefaultGuessHandler> handler = Optional.empty();
        var predicate = new HeaderPredicate();
        for (var docType : documentTypes) {
            if ("text".equalsIgnoreCase(docType.getTypeName()) || "manual".equalsIgnoreCase(docType.getTypeName())) {
                continue;
            }
            var newHandler = new DefaultGuessHandler(docType, predicate);
            if (handler.isPresent()) {
                handler.get().setNext(newHandler);
            } else {
                handler = Optional.of(newHandler);
            }
        }

        return new DocumentTypeGuesser<>(handler.orElseThrow(() ->
                new IdentityDocumentTypeDetectionException("DocumentTypeGuesser creation failed, perhaps no Document Types are provided")));
    }

    /**
     * Adds handlers for WordDocumentPredicate, PdfDocumentPredicate and RtfDocumentPredicate
     * first. Then, for each non-text type in list order, it adds excel, JSON, XML and YAML
     * handlers bound to that type. Two non-text types give 3 + 8 = 11 handlers.
     */
    public static DocumentTypeGuesser<TikaGuessHandler> createTikaTypeGuesser(List<DocumentType> documentTypes) {
        final var wordDocumentPredicate = new WordDocumentPredicate();
        final var pdfDocumentPredicate = new PdfDocumentPredicate();
        final var rtfDocumentPredicate = new RtfDocumentPredicate();
        var tikaGuessHandlerDocumentTypeGuesser =
                new DocumentTypeGuesser<TikaGuessHandler>(new TikaGuessHandler(wordDocumentPredicate));
        // Each predicate gets this guesser so that a match can record its hints here.
        wordDocumentPredicate.setDocumentTypeGuesser(tikaGuessHandlerDocumentTypeGuesser);
        pdfDocumentPredicate.setDocumentTypeGuesser(tikaGuessHandlerDocumentTypeGuesser);
        rtfDocumentPredicate.setDocumentTypeGuesser(tikaGuessHandlerDocumentTypeGuesser);
        tikaGuessHandlerDocumentTypeGuesser.addHandler(new TikaGuessHandler(pdfDocumentPredicate));
        tikaGuessHandlerDocumentTypeGuesser.addHandler(new TikaGuessHandler(rtfDocumentPredicate));
        for (final var docType : documentTypes) {
            // Structured and spreadsheet predicates never match the text type
            if ("text".equalsIgnoreCase(docType.getTypeName())) {
                continue;
            }
            // New predicate instances are made for each type, all wired to the same guesser.
            final JsonDocumentPredicate jsonDocumentPredicate = new JsonDocumentPredicate();
            final XmlDocumentPredicate xmlDocumentPredicate = new XmlDocumentPredicate();
            final YamlDocumentPredicate yamlDocumentPredicate = new YamlDocumentPredicate();
            final ExcelDocumentPredicate excelDocumentPredicate = new ExcelDocumentPredicate();
            jsonDocumentPredicate.setDocumentTypeGuesser(tikaGuessHandlerDocumentTypeGuesser);
            xmlDocumentPredicate.setDocumentTypeGuesser(tikaGuessHandlerDocumentTypeGuesser);
            yamlDocumentPredicate.setDocumentTypeGuesser(tikaGuessHandlerDocumentTypeGuesser);
            excelDocumentPredicate.setDocumentTypeGuesser(tikaGuessHandlerDocumentTypeGuesser);
            tikaGuessHandlerDocumentTypeGuesser.addHandler(new TikaGuessHandler(docType, excelDocumentPredicate));
            tikaGuessHandlerDocumentTypeGuesser.addHandler(new TikaGuessHandler(docType, jsonDocumentPredicate));
            tikaGuessHandlerDocumentTypeGuesser.addHandler(new TikaGuessHandler(docType, xmlDocumentPredicate));
            tikaGuessHandlerDocumentTypeGuesser.addHandler(new TikaGuessHandler(docType, yamlDocumentPredicate));
        }
        return tikaGuessHandlerDocumentTypeGuesser;
    }

}
