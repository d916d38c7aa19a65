/*
 * Holds one default index field: its stored name, shown label, search visibility and numeric
 * default, with Lombok-made accessors and builder.
 */
package com.nordeno.identity.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class IndexDefaultField {
  private Long id;
  private String fieldName;
  private String displayName;
  private boolean displayOnSearch;
  /**
   * Primitive, so it is zero when never set.
   */
  private long defaultValue;
}
