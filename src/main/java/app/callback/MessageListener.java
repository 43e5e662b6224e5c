/*
 * Callback contract for receiving one text message delivered as a string.
 */
package app.callback;

public interface MessageListener {
    public void onMessage(String message);
}
