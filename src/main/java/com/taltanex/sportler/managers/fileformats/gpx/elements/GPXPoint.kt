/*
 * Declares the fields shared by waypoints, route points and track points, which subclass it
 * without adding members. Every field is nullable and starts null, so an attribute never set stays
 * null.
 */
package com.taltanex.sportler.managers.fileformats.gpx.elements

import java.util.HashMap

import org.joda.time.DateTime

abstract class GPXPoint {
    var latitude: Double? = null
    var longitude: Double? = null
    var elevation: Double? = null
    /**
     * Point time is a Joda DateTime, not an epoch-millisecond Long.
     */
    var time: DateTime? = null
    var magvar: Double? = null
    var geoidheight: Double? = null
    var name: String? = null
    var cmt: String? = null
    var desc: String? = null
    var src: String? = null
    var link: GPXLink? = null
    var sym: String? = null
    var type: String? = null
    var fix: GPXFixType? = null
    var sat: Int? = null
    var hdop: Double? = null
    var vdop: Double? = null
    var pdop: Double? = null
    var ageofdgpsdata: Double? = null
    var dgpsid: Int? = null
    var extensions: HashMap<String, Any>? = null
}
