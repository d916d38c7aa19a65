/*
 * Data holder for a name, a health string, a creation timestamp and two ids, with Lombok-generated
 * accessors, builder and constructors.
 */
package com.nordeno.identity.common.beans.rest;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ESIndexRB {
    private Long rmsId;
    private String name;
    private Long linkedProjectId;
    private String health;
    private ZonedDateTime dateCreated;
}
