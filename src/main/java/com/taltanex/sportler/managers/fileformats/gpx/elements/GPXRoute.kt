package com.taltanex.sportler.managers.fileformats.gpx.elements

import java.util.ArrayList
import java.util.HashMap

/**
 * Every field is optional and stays null until set. Route points keep the order they were added
 * in.
 */
class GPXRoute {
    private val rtept: MutableList<GPXRoutePoint> = ArrayList()
    var name: String? = null
    var cmt: String? = null
    var desc: String? = null
    var src: String? = null
    var link: GPXLink? = null
    var number: Int? = null
    var type: String? = null
    var extensions: HashMap<String, Any>? = null

    fun addRoutePoint(routePoint: GPXRoutePoint) {
        rtept.add(routePoint)
    }

    fun getRoutePoints(): List<GPXRoutePoint> = rtept
}
