/*
 * Recognises JSON documents for the structured predicate base. It supplies the JSON MIME types and
 * advertises the structured-JSON parser hint. It confirms a match by reading the keys that
 * JsonParser reports and checking them with StructuredPredicate.
 */
package com.nordeno.identity.common.typeguesser;

import com.nordeno.identity.common.model.DocumentType;
import com.nordeno.identity.common.model.ParserHint;
import com.nordeno.identity.common.parsers.JsonParser;
import com.nordeno.identity.common.util.SupportedMimeTypes;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.springframework.core.io.InputStreamSource;

public final class JsonDocumentPredicate extends AbstractStructuredPredicate {

    @Override
    public Set<String> getMimeTypes() {
        return new HashSet<>(SupportedMimeTypes.JSON);
    }

    @Override
    public Set<ParserHint> getHints() {
        return EnumSet.of(ParserHint.FORMAT_JSON_STRUCTURED);
    }

    @Override
    boolean checkFields(final InputStreamSource source, final DocumentType documentType) throws IOException {
        // Set.copyOf drops duplicate keys. StructuredPredicate then requires every field of the
        // first entity to be among them.
        var keys = Set.copyOf(new JsonParser(source::getInputStream).getHeader());
        return new StructuredPredicate().test(keys, documentType);
    }
}
