/*
 * Reads a YAML document into the element list that StructuredParser works on. It accepts either a
 * top-level sequence of mappings or a single mapping, which is wrapped as a one-item list.
 */
package com.nordeno.identity.common.parsers;

import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.nordeno.identity.common.enums.FileType;
import com.nordeno.identity.common.model.ParserHint;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.input.BOMInputStream;
import org.springframework.util.function.ThrowingSupplier;

/**
 * File parser for YAML files.
 */
@Slf4j
public class YamlParser extends StructuredParser {

    public YamlParser(ThrowingSupplier<InputStream> inputStreamSupplier) {
        super(inputStreamSupplier);
    }

    @Override
    public FileType getFileType() {
        return FileType.YAML;
    }

    @Override
    public Set<ParserHint> getParserHints() {
        return Collections.singleton(ParserHint.FORMAT_YAML_STRUCTURED);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List<Object> getElements() throws IOException {
        // Parsed once, then served from elements.
        if (elements == null) {
            try {
                var data = (List<Object>) new YAMLMapper().readValue(
                        new BOMInputStream(inputStreamSupplier.get()), List.class);
                elements = data;
            } catch (MismatchedInputException e) {
                log.info("Failed to parse YAML as an array, trying to parse as a single object");
                elements = Collections.singletonList(new YAMLMapper().readValue(
                        new BOMInputStream(inputStreamSupplier.get()), Map.class));
            }
        }
        return elements;
    }
}
