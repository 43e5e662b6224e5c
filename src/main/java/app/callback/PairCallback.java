/*
 * Callback taking a feed string and an event string, passed together.
 */
package app.callback;

public interface PairCallback {
    public void onPair(String feed, String event);
}
