package net.java.valnelio.common.fblock;

/**
 * An object known to the NCAP by its instance name.
 */
public interface Entity {

    /** The name the entity is registered under. */
    public String getInstanceName();

    /** The object name of the block that owns this entity (the NCAP). */
    public String getOwningBlockObjectName();

    /** A short description of the entity. */
    public String getDescription();
}
