/*
 * A metaclass classifier that holds abstract and interface flags plus a list of superclass names;
 * the repository stores it as discriminator C rows, with the superclass list kept as JSON.
 */
package fr.brarivan.perseus.server.meta.infra.entities;

import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.meta.api.IMClassifierVisitor;
import fr.brarivan.perseus.server.meta.entities.IMetaclass;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "PMD.AvoidFieldNameMatchingMethodName" })
public class Metaclass extends MClassifier implements IMetaclass {

    private boolean isAbstract;

    private boolean isInterface;

    private List<PName> superClasses;

    @Override
    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean abs) {
        this.isAbstract = abs;
    }

    @Override
    public boolean isInterface() {
        return isInterface;
    }

    public void setInterface(boolean itf) {
        this.isInterface = itf;
    }

    @Override
    public List<PName> getSuperClasses() {
        // The list is created lazily, so callers can add to it directly even when no superclasses
        // were ever set or the stored column was null; the live list is returned, not a copy.
        if (superClasses == null) {
            superClasses = new ArrayList<>();
        }
        return superClasses;
    }

    public void setSuperClasses(List<PName> superClasses) {
        this.superClasses = superClasses;
    }

    @Override
    public <T> T accept(IMClassifierVisitor<T> visitor) {
        return visitor.visit((IMetaclass) this);
    }

}
