// Stand-in for the AMap 3D map SDK (a renderer that can't run here): a point overlay the map keeps;
// its items answer taps while it is enabled and not removed.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class MultiPointOverlay {
    private List<MultiPointItem> items = new ArrayList<>();
    private boolean enabled = true;
    private boolean removed;

    public MultiPointOverlay(MultiPointOverlayOptions options) {
    }

    public void setItems(List<MultiPointItem> items) { this.items = new ArrayList<>(items); }
    public List<MultiPointItem> getItems() { return items; }
    public void setEnable(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled && !removed; }
    public void remove() { removed = true; }
    public boolean isRemoved() { return removed; }
}
