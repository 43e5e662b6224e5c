/*
 * Receiver contract notified with a feed string and an event string.
 */
package app.callback;

public interface PairReceiver {
    public void onPairReceived(String feed, String event);
}
