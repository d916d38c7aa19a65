/*
 * Response body listing the names of match configurations imported from a server.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class ImportMatchConfigsFromServerResponse {
    List<String> matchConfigNames;
}
