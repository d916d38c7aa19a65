/*
 * Holds an index's field definitions as a map from field name to its Types description.
 */
package com.nordeno.identity.common.model.index;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Properties {

  Map<String, Types> properties;

}
