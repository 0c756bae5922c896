/*
 * Keeps the element and attribute names of the GPX XML format as string constants, so code that
 * reads and writes the format uses one spelling.
 */
package com.taltanex.sportler.managers.fileformats.gpx

class GPXTags {
    /**
     * As const vals in a companion object, these are compile-time constants, reached as
     * GPXTags.NAME and inlined where they are used.
     */
    companion object {
        const val XMLNS = "xmlns"
        const val TYPE = "type"
        const val VERSION = "version"

        const val CREATOR = "creator"
        const val NAME = "name"
        const val DESCRIPTION = "desc"
        const val AUTHOR = "author"
        const val LINK = "link"
        /**
         * lat and lon are attributes on point elements, while ele and time are child elements.
         */
        const val LATITUDE = "lat"
        const val LONGITUDE = "lon"
        const val ELEVATION = "ele"
        const val TIME = "time"

        /**
         * All three point kinds share one structure and differ by their container: wpt sits at the
         * root, rtept inside rte, and trkpt inside trkseg within trk.
         */
        const val WAY_POINT = "wpt"
        const val ROUTE_POINT = "rtept"
        const val TRACK_POINT = "trkpt"
        const val ROUTE = "rte"
        const val TRACK = "trk"
        const val TRACK_SEGMENT = "trkseg"

        const val COMMENT = "cmt"
        const val SYMBOL = "sym"
        const val NUMBER = "number"
        const val MAGNETIC_VARIATION = "magvar"
        const val GEOIDHEIGHT = "geoidheight"
        const val FIX = "fix"
        const val SATELLITES = "sat"
        const val HDOP = "hdop"
        const val VDOP = "vdop"
        const val PDOP = "pdop"
        const val AGEOFGPSDATA = "ageofdgpsdata"
        const val DGPSID = "dgpsid"
        const val EXTENSIONS = "extensions"

        const val METADATA = "metadata"
        const val GPX = "gpx"
        const val ID = "id"
        const val EMAIL = "email"
        const val TEXT = "text"
        const val HREF = "href"
        const val YEAR = "year"
        const val SOURCE = "src"
        const val BOUNDS = "bounds"
        const val MIN_LATITUDE = "minlat"
        const val MAX_LATITUDE = "maxlat"
        const val MIN_LONGITUDE = "minlon"
        const val MAX_LONGITUDE = "maxlon"
        const val COPYRIGHT = "copyright"
        const val DOMAIN = "domain"
        const val LICENSE = "license"
        const val KEYWORDS = "keywords"

        /**
         * These names are outside the core GPX schema and are grouped by their EXTENSION_ prefix.
         */
        const val EXTENSION_BEARING = "bearing"
        const val EXTENSION_SPEED = "speed"
        const val EXTENSION_ACCURACY = "accuracy"
        const val EXTENSION_ELAPSED_NANOS = "elapsednanos"
        const val EXTENSION_TRACK_COUNT = "tracks"
        const val EXTENSION_ENTRY_COUNT = "entries"
        const val EXTENSION_APP_VERSION = "appversion"
    }
}
