/*
 * Factory for new metamodel entity instances, with one creation method per concrete entity
 * interface.
 */
package fr.brarivan.perseus.server.meta.entities;

public interface IMetaFactory {

	IMAttribute newMAttribute();

	IMDataType newMDataType();

	IMEnum newMEnum();

	IMEnumLiteral newMEnumLiteral();

	IMetaclass newMetaclass();

	IMetamodel newMetamodel();

	IMReference newMReference();

}
