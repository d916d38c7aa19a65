/*
 * Holds an ingest job's identifier and its ordered list of items, with Lombok getters, setters,
 * both constructors and a builder.
 */
package com.nordeno.identity.common.beans;

import com.nordeno.identity.common.model.IngestJobItem;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@lombok.Builder
public class IngestJob {

    private String id;
    private List<IngestJobItem> ingestJobItems;
}
