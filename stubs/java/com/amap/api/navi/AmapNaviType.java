// Stand-in for the AMap navi SDK (a navigation screen with its own renderer and route service):
// travel mode.
package com.amap.api.navi;

public enum AmapNaviType {
    DRIVER, WALK, RIDE
}
