/*
 * Wraps several stopword beans in one REST payload; an instance made with the no-args constructor
 * starts with an empty, mutable list.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @Builder @NoArgsConstructor @AllArgsConstructor
public class StopwordsRB {
    List<StopwordRB> stopwordsList = new ArrayList<>();
}
