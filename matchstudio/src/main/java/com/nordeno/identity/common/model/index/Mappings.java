/*
 * Wraps a Properties object as the top-level mappings entry of an index definition.
 */
package com.nordeno.identity.common.model.index;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Mappings {

  Properties mappings;

}
