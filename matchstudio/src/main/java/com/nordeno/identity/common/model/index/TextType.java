package com.nordeno.identity.common.model.index;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TextType extends Types {

  // if store is true, the field can be retrieved
  boolean store;

}
