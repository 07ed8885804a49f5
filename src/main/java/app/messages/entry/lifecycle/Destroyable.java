package app.messages.entry.lifecycle;

/**
 * Interface for an object that needs to be disposed / de-allocated someday
 */
public interface Destroyable {

    /**
     * Called to inform the object that it is not needed anymore.
     */
    void destroy();

}
