package com.taltanex.sportler.managers.fileformats.gpx.elements

import java.util.ArrayList
import java.util.HashMap

/**
 * Every field is optional and stays null until set. Segments keep the order they were added in.
 */
class GPXTrack {
    private val trkseg: MutableList<GPXTrackSegment> = ArrayList()
    var name: String? = null
    var cmt: String? = null
    var desc: String? = null
    var src: String? = null
    var link: GPXLink? = null
    var number: Int? = null
    var type: String? = null
    var extensions: HashMap<String, Any>? = null

    /**
     * Returns the live internal list, typed read-only; later additions show through it.
     */
    fun getSegments(): List<GPXTrackSegment> {
        return trkseg
    }

    fun addSegment(segment: GPXTrackSegment) {
        trkseg.add(segment)
    }
}
