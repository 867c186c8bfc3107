package com.srbenoit.log;

/**
 * A base class for objects that log through a shared static logger.
 */
public class LoggedObject {

    /** The logger shared by all logged objects. */
    protected static final ObjLogger LOG = new ObjLogger();

    /**
     * Constructs a new {@code LoggedObject}.
     */
    public LoggedObject() {

        // There is no state to set; logging goes through the static LOG shared by every instance.
        super();
    }
}
