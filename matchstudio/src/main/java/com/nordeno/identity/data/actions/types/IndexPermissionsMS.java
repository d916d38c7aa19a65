/*
 * Describes index permissions as sets of names and privileges plus a restricted-indices flag;
 * Lombok @Builder adds a builder for constructing it.
 */
package com.nordeno.identity.data.actions.types;

import java.util.Set;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class IndexPermissionsMS {

    public Set<String> names;
    public Set<String> privileges;
    public boolean allow_restricted_indices;
}
