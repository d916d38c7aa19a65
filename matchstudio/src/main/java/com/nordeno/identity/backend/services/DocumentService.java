/*
 * Turns stored documents and search results into usable forms: it writes a document's fields to
 * the "documentindex" store and reads them back, loads classification data for an evaluation from
 * a second index, and exports search results as CSV or XLSX bytes. Every store call first resolves
 * a Server through the repository service and passes it to the data client actions. Both exports
 * share one column plan: the first result's query fields become "Input" columns, the index's
 * displayable mappings become "Result" columns, and a final Score column follows.
 */
package com.nordeno.identity.backend.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordeno.identity.common.beans.rest.IndexSearchFieldRB;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.model.Document;
import com.nordeno.identity.common.model.EvaluateAccuracyClassification;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IndexRMSMappingField;
import com.nordeno.identity.common.model.SearchResponseEntities;
import com.nordeno.identity.common.model.SearchedEntityType;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.documents.GetDocumentAction;
import com.nordeno.identity.data.actions.documents.UpdateOrCreateDocumentAction;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class DocumentService {

  /**
   * Shared by all calls to parse classification JSON; it is never reconfigured after creation.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  /**
   * Documents written by indexDocument are read back from this index by getDocumentFromElasticById
   * under the same id.
   */
  private static final String DOCUMENT_INDEX = "documentindex";
  private static final String CLASSIFICATION_INDEX = "classifications";

  @Value("${search.graph.query-size:20}")
  private int querySize;

  private DataClientService dataClientService;
  private RepositoryService repositoryService;

  @Autowired
  public DocumentService(RepositoryService repositoryService, DataClientService dataClientService) {
    this.repositoryService = repositoryService;
    this.dataClientService = dataClientService;
  }

  /**
   * Searches for a document by its ID.
   *
   * @param docId the ID of the document
   * @return the document
   */
  public Document getDocumentById(final String docId, final Long serverId) throws IOException {
    return getDocumentFromElasticById(docId, serverId);
  }

  /**
   * Indexes a document in Elasticsearch.
   *
   * @param document the document to index
   * @return the ID of the indexed document
   * @throws IOException if an I/O error occurs
   */
  public String indexDocument(final Document document) throws IOException {
    final Map<String, String> source = new HashMap<>();
    // The server decides which data store the document is written to, so the document must carry a
    // server id.
    Server server = repositoryService.findServerById(document.getServerId());

    // Every stored value is a string, so serverId and isStructured go through String.valueOf here
    // and are parsed back with Long.parseLong and Boolean.parseBoolean on read.
    source.put("data", document.getDocumentText());
    source.put("filename", document.getFilename());
    source.put("serverId", String.valueOf(document.getServerId()));
    source.put("documentTypeName", document.getDocumentTypeName());
    source.put("isStructured", String.valueOf(document.isStructured()));
    source.put("ingestJobId", document.getIngestJobId());

    // The document's own id is passed in as the target id; the caller gets back the id the action
    // reports.
    UpdateOrCreateDocumentAction result =
        UpdateOrCreateDocumentAction.submit(
            dataClientService, server, DOCUMENT_INDEX, source, false, document.getDocumentId());

    return result.getDocumentId();
  }

  /**
   * Gets a document from Elasticsearch by its ID.
   *
   * @param docId the ID of the document
   * @return the document
   * @throws IOException if an I/O error occurs
   */
  private Document getDocumentFromElasticById(final String docId, final Long serverId)
      throws IOException {
    Server server = repositoryService.findServerById(serverId);

    GetDocumentAction response =
        GetDocumentAction.submit(dataClientService, server, DOCUMENT_INDEX, docId);

    // The stored source is rebuilt into a Document key by key.
    Map<String, Object> sourceAsMap = response.getSource();

    // Every key written by indexDocument must be present, because each value is converted with
    // toString; a missing key throws NullPointerException instead of leaving that field empty.
    return Document.builder()
        .documentId(docId)
        .serverId(Long.parseLong((sourceAsMap.get("serverId").toString())))
        .documentText(sourceAsMap.get("data").toString())
        .documentTypeName(sourceAsMap.get("documentTypeName").toString())
        .filename(sourceAsMap.get("filename").toString())
        .ingestJobId(sourceAsMap.get("ingestJobId").toString())
        .isStructured(Boolean.parseBoolean(sourceAsMap.get("isStructured").toString()))
        .build();
  }

  public List<EvaluateAccuracyClassification> getClassificationsForEvaluation(
      final String evaluationId, final Long serverId) throws IOException {
    // The evaluation id is used as the document id in the classifications index.
    String data = getDataFromClassificationIndex(evaluationId, serverId);
    // The stored "data" value must be a JSON array whose items map to
    // EvaluateAccuracyClassification.
    return OBJECT_MAPPER.readValue(
        data, new TypeReference<List<EvaluateAccuracyClassification>>() {});
  }

  public String getDataFromClassificationIndex(final String documentId, Long serverId)
      throws IOException {
    Server server = repositoryService.findServerById(serverId);
    GetDocumentAction response =
        GetDocumentAction.submit(dataClientService, server, CLASSIFICATION_INDEX, documentId);
    // Only the "data" entry of the source is returned, cast to String.
    return (String) response.getSource().get("data");
  }

  /**
   * Keeps the index mappings whose header appears among the first result's query fields, ordered
   * by search position, so the Input columns follow the index's configured order rather than the
   * order of the query.
   */
  private List<IndexRMSMappingField> getQueryFields(
      List<SearchResponseEntities> results, Index index) {
    List<String> queryFieldNames = getQueryFieldNames(results);
    return index.getFieldMappings().stream()
        .filter(mapping -> queryFieldNames.contains(mapping.getFieldHeader()))
        .sorted(Comparator.comparing(IndexRMSMappingField::getSearchPosition))
        .collect(Collectors.toList());
  }

  /**
   * Result columns leave out grouped fields and fields not marked for display, and are ordered by
   * search position like the query columns.
   */
  private List<IndexRMSMappingField> getResultFields(Index index) {
    return index.getFieldMappings().stream()
        .filter(mapping -> !mapping.isGroupedField())
        .filter(IndexRMSMappingField::isDisplayOnResult)
        .sorted(Comparator.comparing(IndexRMSMappingField::getSearchPosition))
        .collect(Collectors.toList());
  }

  /**
   * Builds column titles from display names, so a field shown as "Name" becomes "Input Name" or
   * "Result Name".
   */
  private List<String> getHeaderNames(List<IndexRMSMappingField> fields, String prefix) {
    return fields.stream()
        .map(field -> prefix + field.getDisplayName())
        .collect(Collectors.toList());
  }

  /**
   * Reads only the first result, so callers must pass a non-empty list; the export methods check
   * this before calling here.
   */
  private List<String> getQueryFieldNames(List<SearchResponseEntities> results) {
    List<String> fieldNames =
        results.get(0).getQueryFields().stream()
            .map(IndexSearchFieldRB::getField)
            .collect(Collectors.toList());

    SearchedEntityType entityType = results.get(0).getSearchedEntityType();
    // The entity-type field is added so it still gets an Input column when it was not sent as a
    // query field.
    if (entityType != null && entityType.getEntityTypeField() != null) {
      fieldNames.add(entityType.getEntityTypeField().getFieldHeader());
    }

    return fieldNames;
  }

  /**
   * Builds rows of Input values, Result values and Score, one row per result.
   */
  public byte[] getExportCSVContent(List<SearchResponseEntities> results, long indexId)
      throws IdentityException {
    Index index = repositoryService.getIndexById(indexId);
    StringBuilder csvContent = new StringBuilder();

    // An empty result list gives an empty byte array with no header row; the index is still looked
    // up first.
    if (results.isEmpty()) {
      return csvContent.toString().getBytes();
    }

    SearchedEntityType searchedEntityType = results.get(0).getSearchedEntityType();
    // Null when the search had no entity type; equals(null) is then false for every header, so
    // every value comes from the query fields.
    String entityTypeFieldHeader =
        (searchedEntityType != null && searchedEntityType.getEntityTypeField() != null)
            ? searchedEntityType.getEntityTypeField().getFieldHeader()
            : null;

    List<IndexRMSMappingField> queryFields = getQueryFields(results, index);
    List<String> queryFieldHeaders = getHeaderNames(queryFields, "Input ");

    List<String> queryFieldNames = getQueryFieldNames(results);
    // Uses the same filter and sort as getQueryFields, so each value lines up with its Input
    // header. The values are taken from the first result only and repeated on every data row.
    List<String> queryFieldValues =
        index.getFieldMappings().stream()
            .filter(mapping -> queryFieldNames.contains(mapping.getFieldHeader()))
            .sorted(Comparator.comparing(IndexRMSMappingField::getSearchPosition))
            .map(
                mapping -> {
                  if (mapping.getFieldHeader().equals(entityTypeFieldHeader)) {
                    // A value supplied with the search is preferred; otherwise the entity type's
                    // own string form is written.
                    return searchedEntityType.getProvidedValue() != null
                        ? searchedEntityType.getProvidedValue()
                        : searchedEntityType.getEntityType().toString();
                  } else {
                    IndexSearchFieldRB result =
                        results.get(0).getQueryFields().stream()
                            .filter(field -> field.getField().equals(mapping.getFieldHeader()))
                            .findFirst()
                            .orElse(null);
                    // A query field absent from the first result gives an empty cell. A value
                    // containing a comma is wrapped in double quotes, so Smith, John becomes
                    // "Smith, John"; quotes and line breaks are quoted as well.
                    return result == null ? "" : CSVFileOperations.toCsvField(result.getValue());
                  }
                })
            .collect(Collectors.toList());

    // The Result headers use the same list that drives each row's values below, so columns and
    // values stay in step.
    List<IndexRMSMappingField> resultFields = getResultFields(index);
    List<String> resultFieldNames = getHeaderNames(resultFields, "Result ");

    // Write headers
    csvContent
        .append(String.join(",", queryFieldHeaders))
        .append(",")
        .append(String.join(",", resultFieldNames))
        .append(",Score\n");

    // Write data
    for (SearchResponseEntities result : results) {
      // Values are looked up by field header in this result's map.
      List<String> resultFieldValues =
          resultFields.stream()
              .map(
                  field -> {
                    // A missing key and a null value both give an empty cell.
                    if (result.getResultFields().get(field.getFieldHeader()) == null) {
                      return "";
                    } else {
                      String value = result.getResultFields().get(field.getFieldHeader()).toString();
                      return CSVFileOperations.toCsvField(value);
                    }
                  })
              .collect(Collectors.toList());

      // The shared query values come first, then this row's result values, then the raw score,
      // matching the header order.
      csvContent
          .append(String.join(",", queryFieldValues))
          .append(",")
          .append(String.join(",", resultFieldValues))
          .append(",")
          .append(result.getScore())
          .append("\n");
    }

    return csvContent.toString().getBytes();
  }

  /**
   * Column order here matches the cell indexes used in getExportXLSXContent: query fields, then
   * result fields, then Score.
   */
  private List<String> getXLSXHeaders(
      List<IndexRMSMappingField> queryFields, List<IndexRMSMappingField> resultFields) {
    List<String> queryFieldHeaders = getHeaderNames(queryFields, "Input ");
    List<String> resultFieldHeaders = getHeaderNames(resultFields, "Result ");

    List<String> allHeaders = new ArrayList<>();
    allHeaders.addAll(queryFieldHeaders);
    allHeaders.addAll(resultFieldHeaders);
    allHeaders.add("Score");

    return allHeaders;
  }

  public byte[] getExportXLSXContent(List<SearchResponseEntities> results, long indexId)
      throws IdentityException, IOException {
    // Unlike the CSV export, empty results return before the index is looked up.
    if (results.isEmpty()) {
      return new byte[0];
    }

    Index index = repositoryService.getIndexById(indexId);

    SearchedEntityType searchedEntityType = results.get(0).getSearchedEntityType();
    String entityTypeFieldHeader =
        (searchedEntityType != null && searchedEntityType.getEntityTypeField() != null)
            ? searchedEntityType.getEntityTypeField().getFieldHeader()
            : null;

    List<IndexRMSMappingField> queryFields = getQueryFields(results, index);
    List<IndexRMSMappingField> resultFields = getResultFields(index);

    List<String> allHeaders = getXLSXHeaders(queryFields, resultFields);

    // Both resources are closed when the block ends, including on the error path.
    try (Workbook workbook = new XSSFWorkbook();
        ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

      Sheet sheet = workbook.createSheet("Search Results");

      // Create header row
      Row headerRow = sheet.createRow(0);
      // Column i of the header row matches position i of allHeaders.
      for (int i = 0; i < allHeaders.size(); i++) {
        headerRow.createCell(i).setCellValue(allHeaders.get(i));
      }

      // Create data rows
      for (int i = 0; i < results.size(); i++) {
        SearchResponseEntities result = results.get(i);
        // Data rows start at 1 because row 0 holds the headers.
        Row row = sheet.createRow(i + 1);

        // Query fields
        for (int j = 0; j < queryFields.size(); j++) {
          String queryFieldHeader = queryFields.get(j).getFieldHeader();
          String queryValue;
          // Unlike the CSV export, each row takes its query values from its own result; only the
          // entity-type cell uses the shared searched entity type.
          if (queryFieldHeader.equals(entityTypeFieldHeader)) {
            queryValue =
                searchedEntityType.getProvidedValue() != null
                    ? searchedEntityType.getProvidedValue()
                    : searchedEntityType.getEntityType().toString();
          } else {
            // A query field missing from this result gives an empty cell.
            queryValue =
                result.getQueryFields().stream()
                    .filter(field -> field.getField().equals(queryFieldHeader))
                    .findFirst()
                    .map(IndexSearchFieldRB::getValue)
                    .orElse("");
          }
          row.createCell(j).setCellValue(queryValue);
        }

        // Result fields
        for (int j = 0; j < resultFields.size(); j++) {
          String resultFieldHeader = resultFields.get(j).getFieldHeader();
          Object resultValue = result.getResultFields().get(resultFieldHeader);
          // Result cells start after the query cells. With 2 query fields and 3 result fields,
          // results go to columns 2 to 4 and Score to column 5, which is allHeaders.size() minus
          // 1.
          row.createCell(j + queryFields.size())
              .setCellValue(resultValue == null ? "" : resultValue.toString());
        }

        // Score
        row.createCell(allHeaders.size() - 1).setCellValue(result.getScore());
      }

      // The whole workbook is written to memory before the bytes are returned.
      workbook.write(bos);
      return bos.toByteArray();
    } catch (Exception e) {
      // Any failure while building or writing the workbook is logged and turned into an empty
      // array, so callers see the same value as for empty results.
      log.error("Error creating XLSX file", e);
      return new byte[0];
    }
  }
}
