/*
 * Reports whether the server is initialized; the primitive flag defaults to false when not set.
 */
package com.nordeno.identity.common.beans.rest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerInitializedRB {

    boolean serverInitialized;
}
