/*
 * Base for parsers that turn an uploaded document into header names, nested and multivalue field
 * lists, and a stream of records as maps. Static factories pick the concrete parser from an
 * upload's content type and file name, or from a set of parser hints. A parser keeps a stream
 * supplier rather than a stream, so each read opens fresh input, and the preview and count helpers
 * re-read the source through getRecords on every call.
 */
package com.nordeno.identity.common.parsers;

import com.nordeno.identity.common.enums.FileType;
import com.nordeno.identity.common.exceptions.IdentityDocumentTypeDetectionException;
import com.nordeno.identity.common.model.ParserHint;
import com.nordeno.identity.common.util.SupportedMimeTypes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.function.ThrowingSupplier;
import org.springframework.web.multipart.MultipartFile;

public abstract class AbstractParser {
  public static final String FILE_TYPE_NOT_RECOGNIZED = "Provided file type was not recognized.";
  public static final String PARSER_HINTS_NOT_SUPPORTED = "Provided parser hints were not supported.";

  /**
   * Called once per read rather than once per parser, so it must yield a new stream from the start
   * of the content each time.
   */
  protected final ThrowingSupplier<InputStream> inputStreamSupplier;

  public AbstractParser(final ThrowingSupplier<InputStream> inputStreamSupplier) {
    this.inputStreamSupplier = inputStreamSupplier;
  }

  /**
   * Strips a leading byte order mark and decodes as UTF-8, so a BOM never ends up glued to the
   * first header name.
   */
  protected final BufferedReader createSafeReader() throws IOException {
    return new BufferedReader(new InputStreamReader(
        new BOMInputStream(inputStreamSupplier.get()),
        StandardCharsets.UTF_8));
  }

  public static AbstractParser createParser(final MultipartFile file, final String delimiter) {
    // The declared content type wins; the file name decides only when the type is absent or in
    // none of the supported sets.
    if (file.getContentType() != null) {
      if (SupportedMimeTypes.JSON.contains(file.getContentType())) {
        return new JsonParser(file::getInputStream);
      } else if (SupportedMimeTypes.XML.contains(file.getContentType())) {
        return new XmlParser(file::getInputStream);
      } else if (SupportedMimeTypes.CSV.contains(file.getContentType())) {
        return new DelimitedParser(file::getInputStream, FileType.CSV, delimiter);
      } else if (SupportedMimeTypes.TSV.contains(file.getContentType())) {
        return new DelimitedParser(file::getInputStream, FileType.TSV, delimiter);
      }
    }

    // With no name the guess is OTHER, and OTHER is a delimited type, so a missing or unknown
    // extension falls through to a DelimitedParser that sniffs comma versus tab.
    final var originalFilename = Optional.ofNullable(file.getOriginalFilename()).orElse("");
    final var fileType = guessFileTypeFromExtension(originalFilename);
    if (DelimitedParser.DELIMITED_FILE_TYPES.contains(fileType)) {
      return new DelimitedParser(file::getInputStream, fileType, delimiter);
    } else if (FileType.XML == fileType) {
      return new XmlParser(file::getInputStream);
    } else if (FileType.JSON == fileType) {
      return new JsonParser(file::getInputStream);
    } else {
      throw new IdentityDocumentTypeDetectionException(FILE_TYPE_NOT_RECOGNIZED);
    }
  }

  public static AbstractParser createParser(
      final ThrowingSupplier<InputStream> inputStreamSupplier,
      final Set<ParserHint> hints) {
    // Hints are checked in a fixed order, so a set holding both CSV and JSON hints yields a CSV
    // parser; no delimiter is passed, so the standard comma or tab format applies.
    if (hints.contains(ParserHint.FORMAT_CSV_STRUCTURED)) {
      return new DelimitedParser(inputStreamSupplier, FileType.CSV, null);
    } else if (hints.contains(ParserHint.FORMAT_TSV_STRUCTURED)) {
      return new DelimitedParser(inputStreamSupplier, FileType.TSV, null);
    } else if (hints.contains(ParserHint.FORMAT_XML_STRUCTURED)) {
      return new XmlParser(inputStreamSupplier);
    } else if (hints.contains(ParserHint.FORMAT_JSON_STRUCTURED)) {
      return new JsonParser(inputStreamSupplier);
    } else {
      throw new IdentityDocumentTypeDetectionException(PARSER_HINTS_NOT_SUPPORTED);
    }
  }

  /**
   * Matching is case-sensitive, so report.CSV gives OTHER.
   */
  public static FileType guessFileTypeFromExtension(final String originalFilename) {
    if (originalFilename.endsWith(".csv")) {
      return FileType.CSV;
    } else if (originalFilename.endsWith(".tsv")) {
      return FileType.TSV;
    } else if (originalFilename.endsWith(".txt")) {
      return FileType.TXT;
    } else if (originalFilename.endsWith(".xml")) {
      return FileType.XML;
    } else if (originalFilename.endsWith(".json")) {
      return FileType.JSON;
    } else {
      return FileType.OTHER;
    }
  }

  public abstract FileType getFileType();

  public abstract Set<ParserHint> getParserHints();

  public abstract List<String> getHeader() throws IOException;

  public abstract List<Object> getNestedFields() throws IOException;

  public abstract List<String> getMultivalueFields() throws IOException;

  public abstract Stream<Map<String, Object>> getRecords() throws IOException;

  /**
   * Only non-empty strings count as content: for {a: "", b: 5} no value passes the filter, so the
   * record is empty; numbers, nested maps and lists never make a record non-empty.
   */
  public static boolean isRecordEmpty(final Map<String, Object> record) {
    return record.values().stream()
        .filter(v -> v instanceof String && !StringUtils.isEmpty(v.toString()))
        .findAny()
        .isEmpty();
  }

  /**
   * Takes the first ten records of a fresh getRecords stream.
   */
  public List<Map<String, Object>> getPreviewRecords() throws IOException {
    return getRecords().limit(10).collect(Collectors.toList());
  }

  public int getRecordCount() throws IOException {
    return (int) getRecords().count() + 1;
  }
}
