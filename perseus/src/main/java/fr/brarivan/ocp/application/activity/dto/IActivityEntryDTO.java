/*
 * Common type for every activity entry DTO, exposing only the entry id, which the data fetcher
 * encodes into Relay cursors.
 */
package fr.brarivan.ocp.application.activity.dto;

import java.util.UUID;

public interface IActivityEntryDTO {

    UUID id();

}
