/*
 * Wraps a list of ServerRB beans as one response object, with Lombok-generated accessors,
 * constructors and builder.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ServerResponse {

    List<ServerRB> servers;
}
