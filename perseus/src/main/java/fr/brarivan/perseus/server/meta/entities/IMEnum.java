/*
 * Enumeration kind of data type that declares no members of its own.
 */
package fr.brarivan.perseus.server.meta.entities;

public interface IMEnum extends IMDataType {

}
