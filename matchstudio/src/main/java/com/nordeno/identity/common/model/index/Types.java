package com.nordeno.identity.common.model.index;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The mapping of one index field, written as {"type": ...}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Types {
    private String type;
}
