/*
 * Spring-managed factory that hands out new metamodel entity instances typed by their interfaces,
 * so code elsewhere can build metamodels, metaclasses, data types, enumerations, literals,
 * attributes and references without depending on the concrete classes in this package. Each call
 * creates a new object with the no-argument constructor, and nothing is cached or shared between
 * calls.
 */
package fr.brarivan.perseus.server.meta.infra.entities;

import fr.brarivan.perseus.server.meta.entities.IMAttribute;
import fr.brarivan.perseus.server.meta.entities.IMDataType;
import fr.brarivan.perseus.server.meta.entities.IMEnum;
import fr.brarivan.perseus.server.meta.entities.IMEnumLiteral;
import fr.brarivan.perseus.server.meta.entities.IMReference;
import fr.brarivan.perseus.server.meta.entities.IMetaFactory;
import fr.brarivan.perseus.server.meta.entities.IMetaclass;
import fr.brarivan.perseus.server.meta.entities.IMetamodel;

import org.springframework.stereotype.Component;

@Component
@SuppressWarnings({ "PMD.LongVariable" })
public class MetaFactory implements IMetaFactory {

    @Override
    public IMAttribute newMAttribute() {
        return new MAttribute();
    }

    @Override
    public IMDataType newMDataType() {
        return new MDataType();
    }

    @Override
    public IMEnum newMEnum() {
        return new MEnum();
    }

    @Override
    public IMEnumLiteral newMEnumLiteral() {
        return new MEnumLiteral();
    }

    @Override
    public IMetaclass newMetaclass() {
        return new Metaclass();
    }

    @Override
    public IMetamodel newMetamodel() {
        return new Metamodel();
    }

    @Override
    public IMReference newMReference() {
        return new MReference();
    }

}
