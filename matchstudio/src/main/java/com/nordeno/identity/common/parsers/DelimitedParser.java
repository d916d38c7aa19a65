/*
 * Parses comma- or tab-separated text, choosing the format once at construction from an explicit
 * delimiter, the file type, or a sniff of the first real line. Every read reopens the input, skips
 * leading blank lines and lines such as Sheet1, and treats the first remaining line as the header.
 * Header names and record keys get backslashes doubled, and records come back as flat string maps,
 * so the nested and multivalue field lists are always empty.
 */
package com.nordeno.identity.common.parsers;

import com.nordeno.identity.common.enums.FileType;
import com.nordeno.identity.common.exceptions.IdentityDocumentTypeDetectionException;
import com.nordeno.identity.common.exceptions.IdentityIngestException;
import com.nordeno.identity.common.model.ParserHint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.function.ThrowingSupplier;

public class DelimitedParser extends AbstractParser {

  /**
   * AbstractParser routes any of these extension-derived types here, including TXT and OTHER,
   * whose delimiter is then sniffed.
   */
  public static final Set<FileType> DELIMITED_FILE_TYPES = EnumSet.of(
      FileType.CSV,
      FileType.TSV,
      FileType.TXT,
      FileType.OTHER);

  /**
   * The whole trimmed line must be Sheet plus exactly one digit: Sheet1 is skipped, Sheet12 is
   * kept as content.
   */
  private static final Pattern SHEET_D_REGEX = Pattern.compile("Sheet\\d");
  private static final Pattern CONTROL_CHAR_REGEX = Pattern.compile("\\p{C}"); // find control characters

  private final CSVFormat baseFormat;

  public DelimitedParser(
      final ThrowingSupplier<InputStream> inputStreamSupplier,
      final FileType fileType,
      final String delimiter) {
    super(inputStreamSupplier);
    // An explicit delimiter overrides the file type and keeps the default quoting rules.
    if (StringUtils.isNotEmpty(delimiter)) {
      baseFormat = CSVFormat.Builder.create(CSVFormat.DEFAULT)
              .setDelimiter(delimiter)
              .build();
    } else if (fileType == FileType.CSV) {
      baseFormat = CSVFormat.DEFAULT;
    } else if (fileType == FileType.TSV) {
      baseFormat = CSVFormat.TDF;
    } else {
      // Sniff the file to determine whether to use comma or tab
      final String firstLine = getFirstLine();

      // Count commas and tabs
      final int numCommas = StringUtils.countMatches(firstLine, CSVFormat.DEFAULT.getDelimiterString());
      final int numTabs = StringUtils.countMatches(firstLine, CSVFormat.TDF.getDelimiterString());

      // Example: a first line id\tname,city\tzip has three tabs and one comma, so tab is chosen; a
      // tie, including a line with neither, falls back to comma.
      baseFormat = numTabs > numCommas ? CSVFormat.TDF : CSVFormat.DEFAULT;
    }
  }

  private CSVFormat createCSVFormat() {
    // setHeader with no names takes column names from the first record, which is then skipped;
    // name lookups ignore case and blank lines are not records.
    return CSVFormat.Builder.create(baseFormat)
        .setHeader()
        .setSkipHeaderRecord(true)
        .setIgnoreHeaderCase(true)
        .setIgnoreEmptyLines(true)
        .build();
  }

  private String getFirstLine() {
    // Runs during construction, so a missing or all-blank file fails early with a detection
    // exception.
    try (BufferedReader reader = ignoreDirtyHeaders(createSafeReader())) {
      return reader.readLine();
    } catch (final IOException | IdentityIngestException e) {
      throw new IdentityDocumentTypeDetectionException(
          "Failed to extract header from file", e);
    }
  }

  private static BufferedReader ignoreDirtyHeaders(final BufferedReader reader)
      throws IOException, IdentityIngestException {
    boolean stillInDirtyHeader = true;
    while (stillInDirtyHeader) {
      // Marks before each line so the first real line can be pushed back with reset and read again
      // as the header.
      reader.mark(10);
      final String line = reader.readLine();
      // Reaching the end after only blank or sheet lines means there is no record at all.
      if (null == line) {
        throw new IdentityIngestException("Ingested document contains no valid record");
      } else if (!line.trim().isEmpty() && !SHEET_D_REGEX.matcher(line.trim()).matches()) {
        stillInDirtyHeader = false;
        reader.reset();
      }
    }
    return reader;
  }

  @Override
  public FileType getFileType() {
    // Any delimiter other than a comma, such as an explicit semicolon, is reported as TSV.
    return baseFormat == CSVFormat.DEFAULT
            || Objects.equals(baseFormat.getDelimiterString(), ",")
            ? FileType.CSV
            : FileType.TSV;
  }

  @Override
  public Set<ParserHint> getParserHints() {
    return EnumSet.of(baseFormat == CSVFormat.DEFAULT
            || Objects.equals(baseFormat.getDelimiterString(), ",")
            ? ParserHint.FORMAT_CSV_STRUCTURED
            : ParserHint.FORMAT_TSV_STRUCTURED);
  }

  @Override
  public List<String> getHeader() throws IOException {
    // Unicode category C characters are removed first, then each backslash is doubled, so a header
    // a\b becomes a\\b.
    try (BufferedReader reader = ignoreDirtyHeaders(createSafeReader());
         CSVParser parser = createCSVFormat().parse(reader)) {

      // Convert back-slashed so they're Java strings

      return parser.getHeaderNames().stream()
              .map(h -> CONTROL_CHAR_REGEX.matcher(h).replaceAll(""))
              .map(h -> h.replace("\\", "\\\\"))
              .collect(Collectors.toList());
    } catch (final IOException | IdentityIngestException e) {
      throw new IOException("Error parsing header row.", e);
    }
  }

  public Map<String, Integer> getHeaderMap() throws IOException {
    // Maps each header name to its column index; unlike getHeader it only doubles backslashes and
    // keeps control characters.
    try (BufferedReader reader = ignoreDirtyHeaders(createSafeReader());
         CSVParser parser = createCSVFormat().parse(reader)) {

      // Convert back-slashed so they're Java strings
      return parser.getHeaderMap().entrySet().stream()
              .collect(Collectors.toMap(
                      e -> e.getKey().replace("\\", "\\\\"),
                      Map.Entry::getValue));
    } catch (final IOException | IdentityIngestException e) {
      throw new IOException("Error parsing file.", e);
    }
  }

  @Override
  public List<Object> getNestedFields() {
    return new ArrayList<>();
  }

  @Override
  public List<String> getMultivalueFields() {
    return new ArrayList<>();
  }

  @Override
  public Stream<Map<String, Object>> getRecords() throws IOException {
    // getRecords loads every row into memory before the try block closes the parser and reader,
    // which is why the returned stream still works afterwards; the per-row mapping runs lazily
    // over that list.
    try (BufferedReader reader = ignoreDirtyHeaders(createSafeReader());
         CSVParser parser = createCSVFormat().parse(reader)) {
      // Drop values of columns whose header name is empty
      return parser.getRecords().stream().<Map<String, Object>>map(r -> {
        final Map<String, String> element = r.toMap();
        element.remove("");

        return element.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().replace("\\", "\\\\"), Map.Entry::getValue));
      });
    } catch (final IOException | IdentityIngestException e) {
      throw new IOException("Error parsing file.", e);
    }
  }

}
