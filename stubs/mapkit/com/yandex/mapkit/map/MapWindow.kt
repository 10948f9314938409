// Plain stand-in for Yandex MapKit's map.MapWindow (the real renderer with native libraries can't load here).
package com.yandex.mapkit.map

/**
 * Only exposes map; real MapWindow also converts between screen and world points.
 */
class MapWindow internal constructor(val map: Map)
