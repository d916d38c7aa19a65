package com.nordeno.identity.backend.utils;

import com.basistech.shaded.org.apache.commons.lang3.StringUtils;
import com.nordeno.identity.common.enums.ElasticsearchDataTypesEnum;
import com.nordeno.identity.common.enums.FieldWidthEnum;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.IndexRMSMappingField;
import com.nordeno.identity.common.parsers.YamlParser;
import com.nordeno.identity.common.util.MapUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.modelmapper.internal.Pair;

/**
 * Utility class for functions related to field inferencing based on field names or preview rows.
 * This class provides logic for determining data types and field configurations based on field
 * names in the {@code inferencing-fieldnames-data.yml} file and preview row values.
 */
@Slf4j
public final class DataInferencingUtils {

  /**
   * Anything other than an ASCII letter or digit is dropped before matching, so "First_Name" is
   * normalized to "firstname".
   */
  private static final Pattern NON_ALPHANUMERIC_REGEX = Pattern.compile("[^a-zA-Z0-9]");

  // Exact and partial match data structures to infer data type based on field name.
  private static final Map<String, String> FIELDNAME_TO_DATATYPE_EXACT_MAP = new HashMap<>();
  /**
   * The exact map goes from a normalized field name to a data type. The partial maps go from a
   * data type to substrings searched for inside normalized names.
   */
  private static final Map<String, List<String>> DATATYPE_TO_FIELDNAME_PARTIAL_MAP = new HashMap<>();
  private static final List<String> DATATYPE_PARTIAL_PRIORITY_LIST = new ArrayList<>();

  // Exact and partial match data structures to infer whether a field should be grouped.
  private static final Map<String, String> FIELDNAME_TO_GROUPED_TYPE_EXACT_MAP = new HashMap<>();
  private static final Map<String, List<String>> GROUPED_TYPE_TO_FIELDNAME_PARTIAL_MAP =
      new HashMap<>();
  private static final List<String> GROUPED_TYPE_PARTIAL_PRIORITY_LIST = new ArrayList<>();

  private static final List<String> MULTIVALUE_DELIMITERS = new ArrayList<>();
  /**
   * A delimiter counts for a row only if it occurs at least 3 times in that row. It is suggested
   * only if at least 5 rows count, so fewer than 5 preview rows never produce a delimiter.
   */
  private static final int MIN_DELIMITER_INSTANCE_COUNT_FOR_MULTIVALUE = 3;
  private static final int MIN_DELIMITER_ROWCOUNT_FOR_MULTIVALUE = 5;

  static {
    // Read entries from the {@code inferencing-fieldnames-data.yml} file into the lookup maps,
    // then fill the priority lists and delimiters.
    initializeInferencingFieldnames();
    // The priority lists and delimiters do not depend on the YAML file. They are filled even when
    // reading it failed and the lookup maps stayed empty.
    initializeDataTypePartialPriorityList();
    initializeGroupedTypePartialPriorityList();
    initializeMultivalueDelimiters();
  }

  private DataInferencingUtils() {}

  /**
   * Initializes field names used for inferencing by reading data from a YAML file.
   * This method parses the {@code inferencing-fieldnames-data.yml} file to populate maps for exact and
   * partial field name matches, as well as grouped field mappings.
   *
   * <p>The first entry of the YAML file maps each data type to its "exact", "partial" and
   * "grouped" field name lists.
   *
   * <p>If the file does not exist or the structure is invalid, the resulting
   * {@link NullPointerException} or {@link IOException} is caught internally and
   * used to log a warning.
   */
  static void initializeInferencingFieldnames() {
    YamlParser parser =
        new YamlParser(
            () ->
                DataInferencingUtils.class
                    .getClassLoader()
                    .getResourceAsStream("data/inferencing-fieldnames-data.yml"));

    try {
      List<Object> elements = parser.getElements();
      // Only the first YAML element is read. Each value is expected to be a map from "exact",
      // "partial" or "grouped" to a list of strings.
      Map<String, Map<String, List<String>>> dataTypeMap =
          (Map<String, Map<String, List<String>>>) elements.get(0);
      dataTypeMap.forEach(
          (dataTypeName, dataTypeDetails) -> {
            if (dataTypeDetails.containsKey("exact")) {
              // Lookups use normalized names, so exact entries only ever match if they are
              // lowercase alphanumerics. If a name is listed under several types, the type visited
              // last wins, and HashMap iteration order decides which that is.
              dataTypeDetails
                  .get("exact")
                  .forEach(exactMatch -> FIELDNAME_TO_DATATYPE_EXACT_MAP.put(exactMatch, dataTypeName));
            }
            if (dataTypeDetails.containsKey("partial")) {
              DATATYPE_TO_FIELDNAME_PARTIAL_MAP.put(dataTypeName, dataTypeDetails.get("partial"));
            }
            if (dataTypeDetails.containsKey("grouped")) {
              dataTypeDetails
                  .get("grouped")
                  .forEach(
                      groupedMatch -> {
                        // Each grouped name serves both as an exact match and as a substring for
                        // its type.
                        FIELDNAME_TO_GROUPED_TYPE_EXACT_MAP.put(groupedMatch, dataTypeName);
                        GROUPED_TYPE_TO_FIELDNAME_PARTIAL_MAP.put(
                            dataTypeName, dataTypeDetails.get("grouped"));
                      });
            }
          });
    } catch (IOException | NullPointerException e) {
      // After a failure, the maps may be empty or partly filled. Data types then infer as null,
      // and no fields are grouped.
      log.warn("Failed to read file for type inferencing when creating an index", e);
    }
  }

  private static void initializeDataTypePartialPriorityList() {
    // Order matters when a normalized name contains substrings of several types: the earlier type
    // wins. A type that is not in this list never matches partially, even if the YAML gives it
    // partial entries.
    DATATYPE_PARTIAL_PRIORITY_LIST.add("locationName");
    DATATYPE_PARTIAL_PRIORITY_LIST.add("address");
    DATATYPE_PARTIAL_PRIORITY_LIST.add("organizationName");
    DATATYPE_PARTIAL_PRIORITY_LIST.add("personName");
    DATATYPE_PARTIAL_PRIORITY_LIST.add("date");
    DATATYPE_PARTIAL_PRIORITY_LIST.add("identifier");
    DATATYPE_PARTIAL_PRIORITY_LIST.add("keyword");
    DATATYPE_PARTIAL_PRIORITY_LIST.add("integer");
  }

  private static void initializeGroupedTypePartialPriorityList() {
    // Only these types can be reached by partial grouped matching. Any other grouped type can
    // still match exactly.
    GROUPED_TYPE_PARTIAL_PRIORITY_LIST.add("personName");
    GROUPED_TYPE_PARTIAL_PRIORITY_LIST.add("date");
    GROUPED_TYPE_PARTIAL_PRIORITY_LIST.add("address");
  }

  private static void initializeMultivalueDelimiters() {
    // The order of these is the preference order.
    MULTIVALUE_DELIMITERS.add("|");
    // Position in this list breaks ties when two delimiters are counted in the same number of
    // rows.
    MULTIVALUE_DELIMITERS.add("/");
    MULTIVALUE_DELIMITERS.add("\t");
    MULTIVALUE_DELIMITERS.add("'");
    MULTIVALUE_DELIMITERS.add(";");
    MULTIVALUE_DELIMITERS.add(",");
  }

  /**
   * Transposes a list of rows (where each row is a map of fieldHeader → value)
   * into a map of fieldHeader → list of all values for that header across rows.
   *
   * <p>For example, given:
   * <pre>
   * rows = [
   *   {a=10, b=5},
   *   {a=20}
   * ]
   *
   * returns:
   * {
   *   "a": ["10", "20"],
   *   "b": ["5"]
   * }
   * </pre>
   *
   * @param previewRows list of row maps (fieldHeader → value)
   * @return map of fieldHeader → list of values as strings
   */
  static Map<String, List<String>> restructurePreviewRowsByHeader(
      List<Map<String, Object>> previewRows) {
    Map<String, List<String>> headerToRowsMap = new HashMap<>();

    previewRows.forEach(
        row -> {
          row.forEach(
              (header, value) -> {
                // Headers missing from some rows get shorter lists, so list indexes do not line up
                // with row numbers.
                List<String> rowList = headerToRowsMap.computeIfAbsent(header, k -> new ArrayList<>());
                // Values must be non-null; a null value throws a NullPointerException here.
                rowList.add(value.toString());
              });
        });

    return headerToRowsMap;
  }

  /**
   * Attempts to infer a multivalue delimiter for a field based on its preview rows.
   *
   * <p>The algorithm works by:
   *
   * <ul>
   *   <li>Counting how often each delimiter not in {@code delimitersToSkip} occurs in a row.
   *   <li>Track how many rows include that delimiter at least {@code
   *       MIN_DELIMITER_INSTANCE_COUNT_FOR_MULTIVALUE} times.
   *   <li>Return the delimiter that is found in the most rows at least {@code
   *       MIN_DELIMITER_INSTANCE_COUNT_FOR_MULTIVALUE} times, but only if it appears in at least
   *       {@code MIN_DELIMITER_ROWCOUNT_FOR_MULTIVALUE} such rows.
   * </ul>
   *
   * @param rows list of preview row values for a single header (as strings).
   * @param delimitersToSkip delimiters that are not considered.
   * @return the inferred delimiter string, or {@code null} if no suitable delimiter is found
   */
  static String inferenceMultivalueDelimiterBasedOnPreviewRowsForHeader(
      List<String> rows, Set<String> delimitersToSkip) {

    if (rows.size() < MIN_DELIMITER_ROWCOUNT_FOR_MULTIVALUE) {
      // If we don't have at least MIN_DELIMITER_ROWCOUNT_FOR_MULTIVALUE rows -
      // no multivalue delimiter will be inferred.
      return null;
    }

    // This map tracks the count for how many rows contain each delimiter.
    // The key in the map is the delimiter, and the value is the number of rows
    // that contain the delimiter at least MIN_DELIMITER_INSTANCE_COUNT_FOR_MULTIVALUE times.
    Map<String, Integer> delimiterToRowCountMap = new HashMap<>();

    for (String row : rows) {
      // A row adds at most 1 per delimiter, however often the delimiter occurs. For example,
      // "a|b|c|d" has 3 pipes and counts, while "a|b|c" has 2 and does not.
      MULTIVALUE_DELIMITERS.stream()
          .filter(delimiter -> !delimitersToSkip.contains(delimiter))
          .forEach(
              delimiter -> {
                int countForDelimiter = StringUtils.countMatches(row, delimiter);
                if (countForDelimiter >= MIN_DELIMITER_INSTANCE_COUNT_FOR_MULTIVALUE) {
                  // We found a delimiter that appears at least
                  // MIN_DELIMITER_INSTANCE_COUNT_FOR_MULTIVALUE in a single text - therefore
                  // we will count this as a delimiter match
                  delimiterToRowCountMap.merge(delimiter, 1, Integer::sum);
                }
              });
    }

    // This comparator sorts by the largest row count first, breaking ties by
    // using the position for that delimiter in MULTIVALUE_DELIMITERS.
    Comparator<Map.Entry<String, Integer>> rowCountComparator =
        Map.Entry.comparingByValue(Comparator.reverseOrder());
    // Values are compared in reverse, so min() picks the highest row count.
    Comparator<Map.Entry<String, Integer>> delimiterToRowCountComparator =
        rowCountComparator.thenComparing(
            Map.Entry.comparingByKey(Comparator.comparingInt(MULTIVALUE_DELIMITERS::indexOf)));

    // Example: with "|" counted in 6 rows, "," in 6 rows and ";" in 4 rows, ";" is filtered out
    // and "|" wins the tie because it comes first.
    Optional<Map.Entry<String, Integer>> suggestedDelimiterEntry =
        delimiterToRowCountMap.entrySet().stream()
            .filter(e -> e.getValue() >= MIN_DELIMITER_ROWCOUNT_FOR_MULTIVALUE)
            .min(delimiterToRowCountComparator);

    return suggestedDelimiterEntry.map(Map.Entry::getKey).orElse(null);
  }

  /**
   * Creates and returns a list of {@link IndexRMSMappingField} based on the provided list of {@code
   * fieldNames} and an optional inferencing flag.
   *
   * <p>Field properties are inferred when {@code inferencingNeeded} is {@code true}, or otherwise
   * default values are used.
   *
   * @param fieldNames A {@link List} of field names for which mappings need to be created.
   * @param inferencingNeeded A flag indicating whether inferencing should be applied when
   *     determining field attributes such as grouped fields, entity, ESDataField type or
   *     multivalue delimiter.
   * @return A {@link List} of {@link IndexRMSMappingField} objects representing all {@code
   *     fieldNames}.
   */
  @NotNull
  public static List<IndexRMSMappingField> createFieldsWithInferencingIfNeeded(
      final List<String> fieldNames,
      final List<Map<String, Object>> previewRows,
      final boolean inferencingNeeded,
      final boolean isDelimitedFile,
      final List<String> multivalueFields,
      final boolean isLimitedMode) {
    // Without inferencing, no field is grouped and no preview rows are examined.
    Set<String> groupedFieldNames = Set.of();
    Map<String, List<String>> headerToRowsMap = new HashMap<>();

    if (inferencingNeeded) {
      groupedFieldNames =
          DataInferencingUtils.inferenceGroupedFieldsBasedOnFieldNameList(fieldNames, isLimitedMode);
      if (isDelimitedFile) {
        headerToRowsMap = DataInferencingUtils.restructurePreviewRowsByHeader(previewRows);
      }
    }

    List<IndexRMSMappingField> fields = new ArrayList<>();
    // Positions are 1-based and shared by the search and result order.
    int position = 1;

    for (String fieldName : fieldNames) {
      String dataType;
      ElasticsearchDataTypesEnum esDataFieldType = null;
      EntityType entityType = EntityType.NONE;
      boolean isGrouped = false;
      // Caller-listed multivalue fields stay multivalued. Inference can only switch multivalue on,
      // and their delimiter stays null unless one is inferred.
      boolean isMultiValue = multivalueFields.contains(fieldName);
      String multivalueDelimiter = null;

      if (inferencingNeeded) {
        isGrouped = groupedFieldNames.contains(fieldName);
        if (isGrouped) {
          // A grouped field gets no data-type inference, is marked DO_NOT_IMPORT, and keeps
          // EntityType.NONE.
          esDataFieldType = ElasticsearchDataTypesEnum.DO_NOT_IMPORT;
        } else {
          dataType = inferenceDataTypeBasedOnFieldName(fieldName, isLimitedMode);
          Pair<ElasticsearchDataTypesEnum, EntityType> dataTypePair =
              getEsDataFieldTypeAndEntityTypeFromString(dataType);
          esDataFieldType = dataTypePair.getLeft();
          // The pair's entity type is null for non-name types and for unmatched names. It replaces
          // the NONE default here.
          entityType = dataTypePair.getRight();
        }

        if (isDelimitedFile) {
          // A field with no preview values gets an empty list, which is below the row minimum, so
          // no delimiter is inferred.
          List<String> rows = headerToRowsMap.computeIfAbsent(fieldName, k -> new ArrayList<String>());
          // Commas are not considered for address fields, so a comma inside an address is not
          // taken as a value separator.
          Set<String> delimitersToSkip = esDataFieldType == ElasticsearchDataTypesEnum.RNI_ADDRESS
                  ? Set.of(",")
                  : Set.of();
          String suggestedDelimiter =
              inferenceMultivalueDelimiterBasedOnPreviewRowsForHeader(rows, delimitersToSkip);
          if (suggestedDelimiter != null) {
            isMultiValue = true;
            multivalueDelimiter = suggestedDelimiter;
          }
        }
      }

      IndexRMSMappingField field =
          IndexRMSMappingField.builder()
              .fieldHeader(fieldName)
              .displayName(fieldName)
              .displayOnSearch(true)
              .displayOnResult(true)
              .defaultWeight(0.1f)
              .searchPosition(position)
              .resultPosition(position)
              .entityType(entityType)
              .esDataFieldType(esDataFieldType)
              .fieldWidthType(FieldWidthEnum.TRUNCATE)
              .enableImport(true)
              .multiValued(isMultiValue)
              .delimiter(multivalueDelimiter)
              .groupedField(isGrouped)
              .combinedField(false)
              .isPrimaryKey(false)
              .build();

      fields.add(field);
      position++;
    }

    return fields;
  }

  /**
   * Converts a data type string (i.e. "personName") from the YML file to a {@link
   * ElasticsearchDataTypesEnum} and an {@link EntityType}. Unrecognizable data type strings result
   * in null values.
   *
   * @param dataTypeStr A string that represents the data type.
   * @return A pair of {@link ElasticsearchDataTypesEnum} or null if unrecognizable and {@link
   *     EntityType} or null if it's not applicable in the data type mapping.
   */
  @NotNull
  static Pair<ElasticsearchDataTypesEnum, EntityType> getEsDataFieldTypeAndEntityTypeFromString(
      String dataTypeStr) {
    // A null type, meaning no name match, yields nulls for both parts.
    if (dataTypeStr == null) {
      return Pair.of(null, null);
    }

    return switch (dataTypeStr) {
      case "personName" -> Pair.of(ElasticsearchDataTypesEnum.RNI_NAME, EntityType.PERSON);
      case "organizationName" ->
          Pair.of(ElasticsearchDataTypesEnum.RNI_NAME, EntityType.ORGANIZATION);
      case "locationName" -> Pair.of(ElasticsearchDataTypesEnum.RNI_NAME, EntityType.LOCATION);
      case "date" -> Pair.of(ElasticsearchDataTypesEnum.RNI_DATE, null);
      case "address" -> Pair.of(ElasticsearchDataTypesEnum.RNI_ADDRESS, null);
      // Identifier and keyword both map to KEYWORD and carry no entity type.
      case "identifier", "keyword" -> Pair.of(ElasticsearchDataTypesEnum.KEYWORD, null);
      case "integer" -> Pair.of(ElasticsearchDataTypesEnum.INTEGER, null);
      default -> Pair.of(null, null);
    };
  }

  /**
   * Infers a field's data type based on its normalized name and {@code isLimitedMode} flag. If this
   * is the limited version, then "address" matches are not considered.
   *
   * <p>Only lowercase alphanumeric characters of the field name are considered when matching it to
   * a data type.
   *
   * @param fieldName A string that represents the original field name.
   * @param isLimitedMode A flag indicating whether the limited or full version of the application
   *     is running.
   * @return A string that represents the inferred data type, null if unknown.
   */
  @Nullable
  static String inferenceDataTypeBasedOnFieldName(String fieldName, boolean isLimitedMode) {
    final Map<String, String> fieldNameToDataType =
        MapUtilities.filterBy(
            FIELDNAME_TO_DATATYPE_EXACT_MAP, entry -> !isLimitedMode || !"address".equals(entry.getValue()));

    final Map<String, List<String>> dataTypeToFieldNames =
        MapUtilities.filterBy(
            DATATYPE_TO_FIELDNAME_PARTIAL_MAP, entry -> !isLimitedMode || !"address".equals(entry.getKey()));

    return inferenceDataTypeBasedOnFieldName(fieldName, fieldNameToDataType, dataTypeToFieldNames);
  }

  /**
   * Infers a field's data type based on its normalized name using custom sets of exact and
   * partial matches.
   *
   * <p>Only lowercase alphanumeric characters of the field name are considered when matching it to
   * a data type.
   *
   * @param fieldName A string that represents the original field name.
   * @param fieldNameToDataTypeExact A map of field names and their exact data type matches.
   * @param dataTypeToFieldNamePartial A map of data types and their partial field names matches.
   * @return A string that represents the inferred data type, null if unknown.
   */
  @Nullable
  static String inferenceDataTypeBasedOnFieldName(
      String fieldName,
      Map<String, String> fieldNameToDataTypeExact,
      Map<String, List<String>> dataTypeToFieldNamePartial) {
    String normalizedFieldName = getNormalizedFieldName(fieldName);

    // Exact member checks return immediately.
    String dataTypeStr = fieldNameToDataTypeExact.get(normalizedFieldName);
    if (dataTypeStr != null) {
      return dataTypeStr;
    }

    // No partial matches to check.
    if (dataTypeToFieldNamePartial.isEmpty()) {
      return null;
    }

    // Partial checks are done in a priority order in case of multiple matches.
    return getDataTypeFromFieldNamePartialWithPriority(
        normalizedFieldName, dataTypeToFieldNamePartial, DATATYPE_PARTIAL_PRIORITY_LIST);
  }

  /**
   * Returns a normalized field name.
   *
   * @param fieldName Field name string.
   * @return Field name string with all non-alphanumeric characters removed and converted to
   *     lowercase.
   */
  @NotNull
  private static String getNormalizedFieldName(final String fieldName) {
    // Locale.ROOT keeps lowercasing independent of the default locale. For example,
    // "Date-Of_Birth" becomes "dateofbirth".
    return NON_ALPHANUMERIC_REGEX.matcher(fieldName).replaceAll("").toLowerCase(Locale.ROOT);
  }

  /**
   * Attempts to infer a data type from a field name using partial matching with a priority list.
   *
   * <p>This method checks data types in the order specified by {@code priorityList}. For each data
   * type, it looks up the associated partial field name strings from {@code
   * dataTypeToFieldNamesMap}. If any of those substrings are found within the {@code
   * normalizedFieldName}, the data type is immediately returned.
   *
   * @param normalizedFieldName A field name normalized by calling {@link
   *     #getNormalizedFieldName(String)}
   * @param dataTypeToFieldNamesMap Map of data type → list of partial field name matches.
   * @param priorityList Ordered list of data types to check for partial matches - earlier entries
   *     have higher priority.
   * @return The data type string if a partial match is found, or {@code null} if none match.
   */
  @Nullable
  private static String getDataTypeFromFieldNamePartialWithPriority(
      String normalizedFieldName,
      Map<String, List<String>> dataTypeToFieldNamesMap,
      List<String> priorityList) {
    for (String dataType : priorityList) {
      if (dataTypeToFieldNamesMap.containsKey(dataType)) {
        // Types in the priority list that are missing from the map are skipped. The first
        // substring found inside the name decides the type.
        for (String partialStr : dataTypeToFieldNamesMap.get(dataType)) {
          if (normalizedFieldName.contains(partialStr)) {
            return dataType;
          }
        }
      }
    }
    return null;
  }

  /**
   * Infers which fields in a list of field names should be grouped based on their names and the
   * {@code isLimitedMode} flag. If a field name corresponds to a grouped data type, and there are
   * at least 2 matches for that grouped data type, all relevant fields are grouped.
   *
   * @param fieldNameList The list of field names to process.
   * @param isLimitedMode The flag indicating whether the limited version of the application is
   *     running.
   * @return A set of field names that should be grouped.
   */
  static Set<String> inferenceGroupedFieldsBasedOnFieldNameList(
      List<String> fieldNameList,
      boolean isLimitedMode
      ) {
    final Map<String, String> fieldNameToGroupedType =
        MapUtilities.filterBy(
            FIELDNAME_TO_GROUPED_TYPE_EXACT_MAP, entry -> !isLimitedMode || !"address".equals(entry.getValue()));
    final Map<String, List<String>> groupedTypeToFieldNames =
        MapUtilities.filterBy(
            GROUPED_TYPE_TO_FIELDNAME_PARTIAL_MAP, entry -> !isLimitedMode || !"address".equals(entry.getKey()));
    return inferenceGroupedFieldsBasedOnFieldNameList(fieldNameList, fieldNameToGroupedType, groupedTypeToFieldNames);
  }

  /**
   * Infers which fields in a list of field names should be grouped based on a custom sets of exact
   * and partial matches. If a field name corresponds to a grouped data type, and there are at least
   * 2 matches for that grouped data type, all relevant fields are grouped.
   *
   * @param fieldNameList The list of field names to process.
   * @param fieldNameToGroupedTypeExact A map of field names and their grouped data types.
   * @param groupedTypeToFieldNamePartial A map of data types and their partial field names matches.
   * @return A set of field names that should be grouped.
   */
  static Set<String> inferenceGroupedFieldsBasedOnFieldNameList(
      List<String> fieldNameList,
      Map<String, String> fieldNameToGroupedTypeExact,
      Map<String, List<String>> groupedTypeToFieldNamePartial) {
    // With no partial map, nothing is grouped, even if the exact map has entries.
    if (groupedTypeToFieldNamePartial.isEmpty()) {
      return Set.of();
    }

    // Initializes the grouped Data type as keys and values as a set of current field names.
    Map<String, Set<String>> dataTypeToCurrentFieldNamesMap = new HashMap<>();
    for (String dataType : groupedTypeToFieldNamePartial.keySet()) {
      // Only types that are keys of the partial map get a set, and only these can be grouped.
      dataTypeToCurrentFieldNamesMap.put(dataType, new HashSet<>());
    }

    for (String fieldName : fieldNameList) {
      String normalizedFieldName = getNormalizedFieldName(fieldName);
      // Exact member checks return immediately.
      String dataTypeExactStr = fieldNameToGroupedTypeExact.get(normalizedFieldName);
      if (dataTypeExactStr != null) {
        // Every type in the exact map must also be a key of the partial map; otherwise get()
        // returns null and this throws a NullPointerException.
        dataTypeToCurrentFieldNamesMap.get(dataTypeExactStr).add(fieldName);
        continue;
      }
      // Partial checks are done in a priority order if necessary.
      String dataType =
          getDataTypeFromFieldNamePartialWithPriority(
              normalizedFieldName,
              groupedTypeToFieldNamePartial,
              GROUPED_TYPE_PARTIAL_PRIORITY_LIST);
      if (dataType != null && dataTypeToCurrentFieldNamesMap.containsKey(dataType)) {
        dataTypeToCurrentFieldNamesMap.get(dataType).add(fieldName);
      }
    }

    // If the set size of any entry in this map is greater than one, its data type should be
    // grouped.
    return dataTypeToCurrentFieldNamesMap.values().stream()
        .filter(fieldNames -> fieldNames.size() > 1)
        .flatMap(Collection::stream)
        .collect(Collectors.toUnmodifiableSet());
  }
}
