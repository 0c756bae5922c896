/*
 * Waypoint type adding nothing to the fields inherited from GPXPoint.
 */
package com.taltanex.sportler.managers.fileformats.gpx.elements

class GPXWaypoint : GPXPoint()
