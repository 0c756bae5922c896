/*
 * Keeps track points in insertion order, plus optional extensions.
 */
package com.taltanex.sportler.managers.fileformats.gpx.elements

import java.util.ArrayList
import java.util.HashMap

class GPXTrackSegment {
    private val trkpt: MutableList<GPXTrackPoint> = ArrayList()
    var extensions: HashMap<String, Any>? = null

    /**
     * Returns the internal list typed as read-only, so points added later appear through it.
     */
    fun getTrackPoints(): List<GPXTrackPoint> {
        return trkpt
    }

    fun addTrackPoint(trackPoint: GPXTrackPoint) {
        trkpt.add(trackPoint)
    }
}
