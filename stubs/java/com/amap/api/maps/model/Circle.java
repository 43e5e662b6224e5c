// Stand-in for the AMap 3D map SDK (a renderer that can't run here): a circle overlay (the code
// only declares fields of this type).
package com.amap.api.maps.model;

public class Circle {
}
