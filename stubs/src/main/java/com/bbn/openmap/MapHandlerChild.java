// Replacement for OpenMap's MapHandlerChild idea, written from this project's callers; not OpenMap's code.
package com.bbn.openmap;

/** A MapHandler member that wants to know the other members. */
public interface MapHandlerChild {

    /** Called once for every other member of the MapHandler, whatever the order of addition. */
    void findAndInit(Object obj);
}
