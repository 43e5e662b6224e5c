/*
 * Base for the steps that TaskQueue runs; execute does nothing unless a subclass overrides it.
 */
package buoy.client;

public abstract class BuoyTask {
    public void execute(TaskCallback callback) { }
}
