/*
 * Mutable document record holding ids, text, type name, ingest job id, a structured flag and file
 * name; Lombok adds accessors, a builder and constructors.
 */
package com.nordeno.identity.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Document {
  private Long serverId;
  private String documentId;
  private String documentText;
  private String documentTypeName;
  private String ingestJobId;
  private boolean isStructured;
  private String filename;
}
