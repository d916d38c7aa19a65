/*
 * Kinds of link change: added, updated or deleted.
 */
package fr.brarivan.perseus.server.services.api.model.versioning;

public enum LinkChangeKind {
	ADD, UPDATE, DELETE;
}
