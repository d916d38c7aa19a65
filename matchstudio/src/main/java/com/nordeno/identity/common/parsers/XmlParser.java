package com.nordeno.identity.common.parsers;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.nordeno.identity.common.enums.FileType;
import com.nordeno.identity.common.model.ParserHint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.input.BOMInputStream;
import org.springframework.util.function.ThrowingSupplier;

/**
 * File parser for XML files.
 */
public class XmlParser extends StructuredParser {

    public XmlParser(ThrowingSupplier<InputStream> inputStreamSupplier) {
        super(inputStreamSupplier);
    }

    @Override
    public FileType getFileType() {
        return FileType.XML;
    }

    @Override
    public Set<ParserHint> getParserHints() {
        return Collections.singleton(ParserHint.FORMAT_XML_STRUCTURED);
    }

    /**
     * Children of the root are grouped by element name. A repeated name becomes a list and a
     * single child is wrapped. Example: three person elements and one meta element yield the three
     * persons. An empty root yields an empty list.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List<Object> getElements() throws IOException {
        if (elements == null) {
            // Deserialize the XML root element into a Map of its children, keyed by element name.
            var data = (Map<String, Object>) new XmlMapper().readValue(
                    new BOMInputStream(inputStreamSupplier.get()), Map.class);

            // For the mapper, we just want the group of children that has the most.
            elements = data.values().stream()
                    .map(d -> (List<Object>) (d instanceof List ? d : Collections.singletonList(d)))
                    .max(Comparator.comparingInt(List::size))
                    .orElse(new ArrayList<>());
        }
        return elements;
    }


}
