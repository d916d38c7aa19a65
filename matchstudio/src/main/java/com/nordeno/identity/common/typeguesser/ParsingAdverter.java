package com.nordeno.identity.common.typeguesser;

import com.nordeno.identity.common.model.ParserHint;

import java.util.EnumSet;
import java.util.Set;

/**
 * advertises parsing capabilities to systems unknown
 */
public interface ParsingAdverter {

    /**
     * get parser hints for this parsing part
     * @return parser hints
     */
    default Set<ParserHint> getHints() {
        // Implementations that do not override this get only NEEDS_TIKA_PARSER. An EnumSet is
        // returned, so callers may add hints to it.
        return EnumSet.of(ParserHint.NEEDS_TIKA_PARSER);
    }

    /**
     * setter for documentType guesser being used by the parser
     * @param documentTypeGuesser guesser being used
     */
    void setDocumentTypeGuesser(DocumentTypeGuesser<?> documentTypeGuesser);
}
