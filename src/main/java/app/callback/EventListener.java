/*
 * Callback contract for an event, either bare or carrying a string payload.
 */
package app.callback;

public interface EventListener {
    public void onEvent();
    public void onEventData(String eventData);
}
