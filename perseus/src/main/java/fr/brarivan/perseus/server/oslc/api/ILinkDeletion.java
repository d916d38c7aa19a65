package fr.brarivan.perseus.server.oslc.api;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A link to delete, named either by its uid or by its link type and target URL.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({ @JsonSubTypes.Type(LinkDeletionByUid.class), @JsonSubTypes.Type(LinkDeletionByUrl.class) })
public sealed interface ILinkDeletion permits LinkDeletionByUid, LinkDeletionByUrl {
}
