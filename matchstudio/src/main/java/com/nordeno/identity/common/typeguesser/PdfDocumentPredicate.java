/*
 * Supplies the PDF MIME types to the document predicate base, as a new mutable set per call.
 */
package com.nordeno.identity.common.typeguesser;

import com.nordeno.identity.common.util.SupportedMimeTypes;

import java.util.HashSet;
import java.util.Set;

public final class PdfDocumentPredicate extends AbstractDocumentPredicate {
    @Override
    public Set<String> getMimeTypes() {
        return new HashSet<>(SupportedMimeTypes.PDF);
    }
}
