/*
 * Request body listing the cluster, index and application privileges to check, assembled through
 * the Lombok builder.
 */
package com.nordeno.identity.data.actions.types;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Data;

/**
 * Body of a _security/user/_has_privileges request.
 */
@Builder
@Data
public class SystemPermissionsMS {

    public Set<String> cluster;
    public List<IndexPermissionsMS> index;
    public List<Object> application;
}
