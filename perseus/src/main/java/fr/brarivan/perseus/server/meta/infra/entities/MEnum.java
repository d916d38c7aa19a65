/*
 * An enumeration data type whose visitor dispatch goes to the enumeration overload rather than the
 * plain data type one.
 */
package fr.brarivan.perseus.server.meta.infra.entities;

import fr.brarivan.perseus.server.meta.api.IMClassifierVisitor;
import fr.brarivan.perseus.server.meta.entities.IMEnum;

@SuppressWarnings({ "PMD.LongVariable" })
public class MEnum extends MDataType implements IMEnum {

    @Override
    public <T> T accept(IMClassifierVisitor<T> visitor) {
        return visitor.visit((IMEnum) this);
    }

}
