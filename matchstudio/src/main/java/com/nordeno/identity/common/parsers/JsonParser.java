/*
 * Reads JSON input as a list of records: a top-level array is used as is, and a single top-level
 * object is wrapped into a one-element list.
 */
package com.nordeno.identity.common.parsers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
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

@Slf4j
public class JsonParser extends StructuredParser {
  public JsonParser(final ThrowingSupplier<InputStream> inputStreamSupplier) {
    super(inputStreamSupplier);
  }

  @Override
  public FileType getFileType() {
    return FileType.JSON;
  }

  @Override
  public Set<ParserHint> getParserHints() {
    return Collections.singleton(ParserHint.FORMAT_JSON_STRUCTURED);
  }

  @Override
  public List<Object> getElements() throws IOException {
    // The parsed list is cached after the first call, so later calls do not read the input again.
    if (elements == null) {
      try {
        elements = new ObjectMapper().readValue(
            new BOMInputStream(inputStreamSupplier.get()), List.class);
      } catch (final MismatchedInputException e) {
        log.info("Failed to parse JSON as an array, trying to parse as a single object");
        elements = Collections.singletonList(new ObjectMapper().readValue(
            new BOMInputStream(inputStreamSupplier.get()), Map.class));
      }
    }
    return elements;
  }

}
