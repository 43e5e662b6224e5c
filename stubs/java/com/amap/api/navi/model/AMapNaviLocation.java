// Stand-in for the AMap navi SDK (a navigation screen with its own renderer and route service): a
// location on the route (the code only uses it as a parameter type).
package com.amap.api.navi.model;

public class AMapNaviLocation {
}
