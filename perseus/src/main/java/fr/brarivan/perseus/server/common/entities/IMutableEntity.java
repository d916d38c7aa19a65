package fr.brarivan.perseus.server.common.entities;

/**
 * Describes expectations of mutable entities.
 *
 */
public interface IMutableEntity<ID> {

    /**
     * Checks whether this entity is new.
     * 
     * @return true if the entity is new.
     */
    boolean isNew();

    /**
     * Flag this entity as fully saved (e.g. reloading it would not perform additionnal queries).
     */
    void markSaved();

}
