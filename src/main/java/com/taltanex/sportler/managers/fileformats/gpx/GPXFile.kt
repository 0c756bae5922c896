/*
 * Holds a GPX document in memory. Waypoints, routes and tracks are collected through the add
 * methods and read back as List through the getters. Root attributes, metadata and extensions sit
 * beside them as optional, nullable properties.
 */
package com.taltanex.sportler.managers.fileformats.gpx

import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXMetadata
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXRoute
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXTrack
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXWaypoint

class GPXFile {
    private val waypoints = ArrayList<GPXWaypoint>()
    private val routes = ArrayList<GPXRoute>()
    private val tracks = ArrayList<GPXTrack>()

    var version: String? = null
    var creator: String? = null
    var metadata: GPXMetadata? = null
    var extensions: HashMap<String, Any>? = null

    /**
     * Each getter returns the backing ArrayList itself, so items added later also appear in a list
     * obtained earlier.
     */
    fun getWayPoints(): List<GPXWaypoint> {
        return waypoints
    }
    fun addWayPoint(wayPoint: GPXWaypoint) {
        waypoints.add(wayPoint)
    }

    fun getRoutes(): List<GPXRoute> {
        return routes
    }
    fun addRoute(route: GPXRoute) {
        routes.add(route)
    }

    fun getTracks(): List<GPXTrack> {
        return tracks
    }
    fun addTrack(track: GPXTrack) {
        tracks.add(track)
    }
}
