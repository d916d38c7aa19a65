package com.nordeno.identity.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Basically, a mention is the specific occurrence of an entity in a text. The full name is also
 * referred as a mention. Different mentions to the same term are heterogeneous: they can have
 * different offsets in the sentence or document.
 *
 */

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
@Builder
public class EntityMention {
  private String mention;
  /**
   * Two offset pairs are kept: one into the whole document, one into the sentence string stored
   * below.
   */
  private int startOffset;
  private int endOffset;
  private int startOffsetInSentence;
  private int endOffsetInSentence;
  private String sentence;
}
