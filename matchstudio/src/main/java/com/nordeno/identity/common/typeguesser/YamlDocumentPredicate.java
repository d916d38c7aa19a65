/*
 * Recognises YAML documents by file extension rather than by MIME type, and advertises the
 * structured-YAML parser hint. It confirms a match by checking the keys that YamlParser reports
 * with StructuredPredicate.
 */
package com.nordeno.identity.common.typeguesser;

import com.nordeno.identity.common.model.DocumentType;
import com.nordeno.identity.common.model.ParserHint;
import com.nordeno.identity.common.parsers.YamlParser;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.springframework.core.io.InputStreamSource;

public class YamlDocumentPredicate extends AbstractStructuredPredicate {

    /**
     * Always throws, so callers must not rely on MIME types for this predicate.
     */
    @Override
    public Set<String> getMimeTypes() {
        throw new UnsupportedOperationException("YAML detection is not supported by Tika");
    }

    @Override
    public Set<ParserHint> getHints() {
        return EnumSet.of(ParserHint.FORMAT_YAML_STRUCTURED);
    }

    /**
     * The check is case-insensitive: "data.YAML" matches, but "data.yml.txt" does not, because
     * only the last extension counts.
     */
    @Override
    boolean checkSource(TikaGuessSource source) {
        // Tika does not provide a detector. Instead just check for the file extension.
        return "yml".equalsIgnoreCase(FilenameUtils.getExtension(source.getFilename()))
            || "yaml".equalsIgnoreCase(FilenameUtils.getExtension(source.getFilename()));
    }

    @Override
    boolean checkFields(InputStreamSource source, DocumentType documentType) throws IOException {
        Set<String> keys = Set.copyOf(new YamlParser(source::getInputStream).getHeader());
        return new StructuredPredicate().test(keys, documentType);
    }
}
