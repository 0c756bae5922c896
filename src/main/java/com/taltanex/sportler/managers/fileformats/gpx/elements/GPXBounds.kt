/*
 * Holds optional minimum and maximum latitude and longitude, each null until set.
 */
package com.taltanex.sportler.managers.fileformats.gpx.elements

class GPXBounds {
    var minLat: Double? = null
    var minLon: Double? = null
    var maxLat: Double? = null
    var maxLon: Double? = null
}
