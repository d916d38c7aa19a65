/*
 * One link in a chain of handlers, each bound to one document type. guess tests the content
 * against its own type with the resolver, otherwise passes it to the next link, and returns empty
 * past the last link.
 */
package com.nordeno.identity.common.typeguesser;

import com.nordeno.identity.common.model.DocumentType;

import java.util.Optional;
import java.util.function.BiPredicate;

public class DefaultGuessHandler implements GuessHandler {

    private Optional<GuessHandler> nextInChain = Optional.empty();
    private final DocumentType documentType;
    private final BiPredicate<String, DocumentType> guessResolver;

    public DefaultGuessHandler(DocumentType documentType, BiPredicate<String, DocumentType> guessResolver) {
        this.documentType = documentType;
        this.guessResolver = guessResolver;
    }

    @Override
    public void setNext(GuessHandler next) {
        // Appends at the tail by recursing down the chain: a.setNext(b) and then a.setNext(c)
        // gives the order a, b, c.
        if (nextInChain.isPresent()) {
            nextInChain.get().setNext(next);
        } else {
            nextInChain = Optional.of(next);
        }
    }

    @Override
    public Optional<DocumentType> guess(String content) {
        if (guessResolver.test(content, getType())) {
            return Optional.of(getType());
        }
        Optional<GuessHandler> next = getNext();
        if (next.isPresent()) {
            return next.get().guess(content);
        }
        return Optional.empty();
    }

    public Optional<GuessHandler> getNext() {
        return nextInChain;
    }

    @Override
    public DocumentType getType() {
        return documentType;
    }
}
