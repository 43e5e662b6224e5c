package buoy.client;

/**
 * Holds the listeners told when the remote view opens and when the service disconnects. Either
 * may be unset, so callers null-check what they get.
 */
public class BuoyListenerManager {
    private static final BuoyListenerManager INSTANCE = new BuoyListenerManager();

    private ViewReadyListener openViewListener;
    private ViewReadyListener disconnectListener;

    public static BuoyListenerManager getInstance() {
        return INSTANCE;
    }

    public ViewReadyListener getOpenViewListener() {
        return openViewListener;
    }

    public void setOpenViewListener(ViewReadyListener listener) {
        openViewListener = listener;
    }

    public ViewReadyListener getDisconnectListener() {
        return disconnectListener;
    }

    public void setDisconnectListener(ViewReadyListener listener) {
        disconnectListener = listener;
    }
}
