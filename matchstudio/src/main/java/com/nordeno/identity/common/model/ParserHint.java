/*
 * Constants naming structured input formats, plus one marking content that needs a Tika parser.
 */
package com.nordeno.identity.common.model;

public enum ParserHint {
  FORMAT_EXCEL_SPREADSHEET,
  FORMAT_JSON_STRUCTURED,
  FORMAT_XML_STRUCTURED,
  FORMAT_YAML_STRUCTURED,
  FORMAT_TSV_STRUCTURED,
  FORMAT_CSV_STRUCTURED,
  NEEDS_TIKA_PARSER
}
