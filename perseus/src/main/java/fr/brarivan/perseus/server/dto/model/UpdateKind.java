/*
 * The three kinds of change a ModelUpdateDTO can carry: add, delete or update.
 */
package fr.brarivan.perseus.server.dto.model;

public enum UpdateKind {
	ADD, DELETE, UPDATE;
}
