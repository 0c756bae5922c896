/*
 * Reads GPX track files through an XmlPullParser, either in two passes from a content URI or in
 * one pass from a given stream. The URI path makes two passes over the same stream source. The
 * constructor's first pass reads only the root attributes, metadata and extensions to learn the
 * track count and app version. The file is then reopened at the root tag, and getTracks lazily
 * yields each track from that second pass. The companion's fromInputStream instead builds a whole
 * GPXFile at once. It uses recursive helpers that each require their own start tag, loop over
 * children until their end tag, skip unknown children and leave the parser on that end tag.
 */
package com.taltanex.sportler.managers.fileformats.gpx

import android.content.ContentResolver
import android.net.Uri
import android.util.Xml

import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXAuthor
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXBounds
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXCopyright
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXEmail
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXFixType
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXLink
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXMetadata
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXPoint
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXRoute
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXRoutePoint
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXTrack
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXTrackPoint
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXTrackSegment
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXWaypoint

import java.io.IOException
import java.io.InputStream

import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Construction opens and reads the URI at once, so it throws on unreadable or malformed input
 * rather than at getTracks time.
 */
class GPXParser(val contentResolver: ContentResolver, val fileUri: Uri) {

    private val TAG = GPXParser::class.java.simpleName

    /**
     * One parser instance is reused for both passes; initializeParser gives it a fresh stream each
     * time.
     */
    private var parser: XmlPullParser = Xml.newPullParser()
    /**
     * Owned by this instance: it is closed before each reopen, when construction fails, and when
     * getTracks finishes.
     */
    private var inputStream: InputStream? = null
    /**
     * Only version, creator, metadata and extensions are filled in here; tracks are handed out by
     * getTracks and never stored.
     */
    private val gpxFile: GPXFile = GPXFile()

    /**
     * Stays 1 unless the first pass finds an integer tracks extension.
     */
    var trackCount: Int = 1
    /**
     * True only when the tracks extension holds a value above 1; a missing entry or a value of 0
     * or 1 leaves it false.
     */
    var isMultiTrackImport = false
    /**
     * Kept as is when the file has no appversion extension entry.
     */
    var appVersion = Double.MIN_VALUE


    /**
     * The order matters: the second initializeParser rewinds to the root start tag, which is where
     * getTracks expects the parser to be.
     */
    init {
        try {
            // Parse extensions first to know if this is a one or multi track file.
            initializeParser()
            parseMetadataAndExtensions()

            initializeParser()
        } catch (e: Exception) {
            // Without this close, a failed construction would leave the stream open, because no
            // instance exists whose getTracks could close it.
            inputStream?.close()
            throw e
        }

    }

    /**
     * Each call opens a new stream from the URI, so the second call re-reads the file from the
     * beginning rather than continuing the first pass.
     */
    private fun initializeParser() {
        // With namespace processing off, parser.name is the raw qualified name, so prefixed tags
        // such as a prefixed trk would fall to the skip branch.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        inputStream?.close()
        // A null stream from the resolver is passed straight to setInput.
        inputStream = contentResolver.openInputStream(fileUri)
        parser.setInput(inputStream, null)
        // Moves to the first start tag, which parseMetadataAndExtensions and getTracks both treat
        // as the gpx root.
        parser.nextTag()
    }

    /**
     * Reads only the root's direct children and skips every other subtree, including whole tracks.
     * So the cost depends on where metadata and extensions appear in the file.
     */
    private fun parseMetadataAndExtensions() {
        // With ns null, require checks only the event type and the name, not the namespace.
        parser.require(XmlPullParser.START_TAG, ns, "gpx")
        gpxFile.version = parser.getAttributeValue(null, "version")
        gpxFile.creator = parser.getAttributeValue(null, "creator")

        var metaDataFound = false
        var extensionsFound = false

        // The loop ends at the root's end tag or at the end of the document. Child parsers consume
        // their own end tags, so the first END_TAG seen here closes gpx.
        while (parsingContinues(parser.next())) {
            // Stops as soon as both elements have been seen. If either is missing, the loop reads
            // to the root's end tag.
            if (!(metaDataFound && extensionsFound)) {

                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "metadata" -> {
                            gpxFile.metadata = parseMetadata(parser)
                            metaDataFound = true
                        }

                        "extensions" -> {
                            gpxFile.extensions = parseExtensions(parser)
                            // parseExtensions stores tracks and appversion as Int and Double;
                            // a missing entry keeps the default.
                            trackCount = (gpxFile.extensions!!["tracks"] as? Int) ?: trackCount
                            // For example, an extensions block with tracks set to 3 gives
                            // trackCount 3 and isMultiTrackImport true.
                            isMultiTrackImport = trackCount > 1
                            appVersion = (gpxFile.extensions!!["appversion"] as? Double) ?: appVersion
                            extensionsFound = true
                        }

                        else -> skip(parser)
                    }
                }

            } else {
                // Leaves the parser partway through the document; init reopens the stream right
                // after this, so the position does not matter.
                break
            }
        }
    }


    /**
     * An exact, case-sensitive comparison of the root creator attribute, which was read during
     * construction.
     */
    val isSportlerFile: Boolean
        get() =gpxFile.creator.equals("Sportler Ski Tracker")



    /**
     * The sequence is lazy: nothing is read until iteration starts. It continues from the parser's
     * current position, so a second iteration does not start over from the first track.
     */
    fun getTracks() = sequence {
        try {
            // Only root-level trk elements are yielded; waypoints, routes, metadata and extensions
            // at this level are skipped.
            while (parsingContinues(parser.next())) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when(parser.name) {
                        "trk" -> yield(parseTrack(parser))
                        else -> skip(parser)
                    }
                }
            }
        } finally {
            // This runs when iteration reaches the end or when a parse exception escapes the
            // sequence.
            inputStream?.close()
        }
    }

    companion object {

        /**
         * A null namespace makes every require call match any namespace, so the same checks work
         * with namespace processing on or off.
         */
        private val ns: String? = null

        /**
         * Parses a whole GPX document from the caller's stream and always closes that stream, on
         * success or failure. Here namespace processing is on, so parser.name is the local name
         * without a prefix.
         */
        @Throws(IOException::class, XmlPullParserException::class)
        fun fromInputStream(inputStream: InputStream): GPXFile {
            try {
                val parser: XmlPullParser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
                parser.setInput(inputStream, null)
                parser.nextTag()
                return parseGPXFile(parser)
            } finally {
                // The stream is closed even when parsing throws, so the caller must not reuse it
                // afterwards.
                inputStream.close()
            }
        }



        /**
         * Waypoints, routes and tracks are appended in document order. A repeated metadata or
         * extensions element overwrites the earlier one, so the last occurrence wins.
         */
        @Throws(Exception::class)
        private fun parseGPXFile(parser: XmlPullParser): GPXFile {
            parser.require(XmlPullParser.START_TAG, ns, "gpx")
            val gpxFile = GPXFile()
            gpxFile.version = parser.getAttributeValue(null, "version")
            gpxFile.creator = parser.getAttributeValue(null, "creator")
            while (parsingContinues(parser.next())) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when(parser.name) {
                        "wpt" -> gpxFile.addWayPoint(parseWaypoint(parser))
                        "rte" -> gpxFile.addRoute(parseRoute(parser))
                        "trk" -> gpxFile.addTrack(parseTrack(parser))
                        "extensions" -> gpxFile.extensions = parseExtensions(parser)
                        "metadata" -> gpxFile.metadata = parseMetadata(parser)
                        else -> skip(parser)
                    }
                }
            }
            // If the loop stopped at END_DOCUMENT because the file ended early, this require
            // throws instead of returning a partial file.
            parser.require(XmlPullParser.END_TAG, ns, "gpx")
            return gpxFile
        }

        /**
         * Each recognised child overwrites its field, so a repeated name or link keeps the last
         * one; unknown children are skipped with their whole subtree.
         */
        @Throws(Exception::class)
        private fun parseMetadata(parser: XmlPullParser): GPXMetadata {
            parser.require(XmlPullParser.START_TAG, ns, "metadata")
            val metadata = GPXMetadata()
            while (parsingContinues(parser.next())) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when(parser.name) {
                        "name" -> metadata.name = parseString(parser, "name")
                        "desc" -> metadata.desc = parseString(parser, "desc")
                        "author" -> metadata.author = parseAuthor(parser)
                        "copyright" -> metadata.copyright = parseCopyright(parser)
                        "link" -> metadata.link = parseLink(parser)
                        "time" -> metadata.time = parseDateTime(parser, "time")
                        "keywords" -> metadata.keywords = parseString(parser, "keywords")
                        "bounds" -> metadata.bounds = parseBounds(parser)
                        "extensions" -> metadata.extensions = parseExtensions(parser)
                        else -> skip(parser)
                    }
                }
            }
            parser.require(XmlPullParser.END_TAG, ns, "metadata")
            return metadata
        }

        @Throws(Exception::class)
        private fun parseAuthor(parser: XmlPullParser): GPXAuthor? {
            val author: GPXAuthor = GPXAuthor()
            parser.require(XmlPullParser.START_TAG, ns, "author")
            while (parsingContinues(parser.next())) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when(parser.name) {
                        "name" -> author.name = parseString(parser, "name")
                        "email" -> author.email = parseEmail(parser)
                        "link" -> author.link = parseLink(parser)
                        else -> skip(parser)
                    }
                }
            }
            parser.require(XmlPullParser.END_TAG, ns, "author")
            return author
        }

        @Throws(Exception::class)
        private fun parseCopyright(parser: XmlPullParser): GPXCopyright? {

            parser.require(XmlPullParser.START_TAG, ns, "copyright")
            val copyright = GPXCopyright()
            // Null when the author attribute is absent, because getAttributeValue returns null for
            // missing attributes.
            copyright.author = parser.getAttributeValue(null, "author")
            while (parsingContinues(parser.next())) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when(parser.name) {
                        "year" -> copyright.year = parseYear(parser)
                        "license" -> copyright.license = parseString(parser, "license")
                        else -> skip(parser)
                    }
                }
            }
            parser.require(XmlPullParser.END_TAG, ns, "copyright")
            return copyright
        }

        /**
         * The cast always succeeds, because parsePoint fills and returns the instance it was
         * given.
         */
        @Throws(Exception::class)
        private fun parseWaypoint(parser: XmlPullParser): GPXWaypoint {
            return parsePoint(parser, GPXWaypoint(), "wpt") as GPXWaypoint
        }

        @Throws(Exception::class)
        private fun parseRoute(parser: XmlPullParser): GPXRoute {
            parser.require(XmlPullParser.START_TAG, ns, "rte")
            val route = GPXRoute()
            while (parsingContinues(parser.next())) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when(parser.name) {
                        "name" -> route.name = parseString(parser, "name")
                        "cmt" -> route.cmt = parseString(parser, "cmt")
                        "desc" -> route.desc = parseString(parser, "desc")
                        "src" -> route.src = parseString(parser, "src")
                        "link" -> route.link = parseLink(parser)
                        "number" -> route.number = parseInteger(parser, "number")
                        "type" -> route.type = parseString(parser, "type")
                        "extensions" -> route.extensions = parseExtensions(parser)
                        "rtept" -> route.addRoutePoint(parseRoutePoint(parser))
                        else -> skip(parser)
                    }
                }
            }
            parser.require(XmlPullParser.END_TAG, ns, "rte")
            return route
        }

        @Throws(Exception::class)
        private fun parseRoutePoint(parser: XmlPullParser): GPXRoutePoint {
            return parsePoint(parser, GPXRoutePoint(), "rtept") as GPXRoutePoint
        }

        @Throws(Exception::class)
        private fun parseTrack(parser: XmlPullParser): GPXTrack {
            parser.require(XmlPullParser.START_TAG, ns, "trk")
            val track = GPXTrack()
            while (parsingContinues(parser.next())) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when(parser.name) {
                        "cmt" -> track.cmt = parseString(parser, "cmt")
                        "desc" -> track.desc = parseString(parser, "desc")
                        "src" -> track.src = parseString(parser, "src")
                        "link" -> track.link = parseLink(parser)
                        "number" -> track.number = parseInteger(parser, "number")
                        "type" -> track.type = parseString(parser, "type")
                        "name" -> track.name = parseString(parser, "name")
                        "extensions" -> track.extensions = parseExtensions(parser)
                        "trkseg" -> track.addSegment(parseTrackSegment(parser))
                        else -> skip(parser)
                    }
                }
            }
            parser.require(XmlPullParser.END_TAG, ns, "trk")
            return track
        }

        @Throws(Exception::class)
        private fun parseTrackSegment(parser: XmlPullParser): GPXTrackSegment {
            parser.require(XmlPullParser.START_TAG, ns, "trkseg")
            val trackSegment = GPXTrackSegment()
            while (parsingContinues(parser.next())) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when(parser.name) {
                        "trkpt" -> trackSegment.addTrackPoint(parseTrackPoint(parser))
                        "extensions" -> trackSegment.extensions = parseExtensions(parser)
                        else -> skip(parser)
                    }
                }
            }
            parser.require(XmlPullParser.END_TAG, ns, "trkseg")
            return trackSegment
        }

        @Throws(Exception::class)
        private fun parseTrackPoint(parser: XmlPullParser): GPXTrackPoint {
            return parsePoint(parser, GPXTrackPoint(), "trkpt") as GPXTrackPoint
        }

        /**
         * Shared by waypoints, route points and track points. The caller supplies the concrete
         * instance, and it is filled in place and returned.
         */
        @Throws(Exception::class)
        private fun parsePoint(parser: XmlPullParser, result: GPXPoint , tagName: String): GPXPoint {
            parser.require(XmlPullParser.START_TAG, ns, tagName)
            result.latitude = parser.getAttributeValue(null, "lat").toDouble()
            result.longitude = parser.getAttributeValue(null, "lon").toDouble()
            while (parsingContinues(parser.next())) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when(parser.name) {
                        "cmt" -> result.cmt = parseString(parser, "cmt")
                        "desc" -> result.desc = parseString(parser, "desc")
                        "src" -> result.src = parseString(parser, "src")
                        "sym" -> result.sym = parseString(parser, "sym")
                        "name" -> result.name = parseString(parser, "name")
                        "link" -> result.link = parseLink(parser)
                        "type" -> result.type = parseString(parser, "type")
                        "ele" -> result.elevation = parseDouble(parser, "ele")
                        "magvar" -> result.magvar = parseDouble(parser, "magvar")
                        "geoidheight" -> result.geoidheight = parseDouble(parser, "geoidheight")
                        "fix" -> result.fix = parseFix(parser)
                        "sat" -> result.sat = parseInteger(parser, "sat")
                        "hdop" -> result.hdop = parseDouble(parser, "hdop")
                        "vdop" -> result.vdop = parseDouble(parser, "vdop")
                        "pdop" -> result.pdop = parseDouble(parser, "pdop")
                        "ageofdgpsdata" -> result.ageofdgpsdata = parseDouble(parser, "ageofdgpsdata")
                        "dgpsid" -> result.dgpsid = parseInteger(parser, "dgpsid")
                        "time" -> result.time = parseDateTime(parser, "time")
                        "extensions" -> result.extensions = parseExtensions(parser)
                        else -> skip(parser)
                    }
                }
            }
            parser.require(XmlPullParser.END_TAG, ns, tagName)
            return result
        }

        /**
         * Reads all four limits from attributes; a missing or non-numeric attribute throws.
         */
        @Throws(java.lang.Exception::class)
        private fun parseBounds(parser: XmlPullParser): GPXBounds? {
            parser.require(XmlPullParser.START_TAG, ns, "bounds")
            val bounds = GPXBounds()
            bounds.minLat = parser.getAttributeValue(null, "minlat").toDouble()
            bounds.minLon = parser.getAttributeValue(null, "minlon").toDouble()
            bounds.maxLat = parser.getAttributeValue(null, "maxlat").toDouble()
            bounds.maxLon = parser.getAttributeValue(null, "maxlon").toDouble()
            // nextTag skips only whitespace, so bounds must have no child elements or text;
            // otherwise nextTag or the following require throws.
            parser.nextTag()
            parser.require(XmlPullParser.END_TAG, ns, "bounds")
            return bounds
        }

        /**
         * Takes id and domain from attributes and reads no content.
         */
        @Throws(java.lang.Exception::class)
        private fun parseEmail(parser: XmlPullParser): GPXEmail? {
            parser.require(XmlPullParser.START_TAG, ns, "email")
            val email = GPXEmail()
            email.id = parser.getAttributeValue(null, "id")
            email.domain = parser.getAttributeValue(null, "domain")
            // Uses next rather than nextTag, so even whitespace inside email yields a TEXT event
            // and makes the following require throw. Only a self-closed or directly closed element
            // passes.
            parser.next()
            parser.require(XmlPullParser.END_TAG, ns, "email")
            return email
        }

        @Throws(java.lang.Exception::class)
        private fun parseFix(parser: XmlPullParser): GPXFixType? {
            parser.require(XmlPullParser.START_TAG, ns, "fix")
            // The element text must equal an enum constant name exactly, with no trimming; an
            // empty element passes an empty string and valueOf throws.
            val type: GPXFixType = GPXFixType.valueOf(parseText(parser))
            parser.require(XmlPullParser.END_TAG, ns, "fix")
            return type
        }

        @Throws(java.lang.Exception::class)
        private fun parseLink(parser: XmlPullParser): GPXLink? {

            parser.require(XmlPullParser.START_TAG, ns, "link")
            val link = GPXLink()
            link.href = parser.getAttributeValue(null, "href")
            while (parsingContinues(parser.next())) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when(parser.name) {
                        "text" -> link.text = parseString(parser, "text")
                        "type" -> link.type = parseString(parser, "type")
                        else -> skip(parser)
                    }
                }
            }
            parser.require(XmlPullParser.END_TAG, ns, "link")
            return link
        }

        /**
         * Builds a flat map from a fixed set of child names, each with its own value type: entries
         * and tracks as Int, accuracy, bearing and speed as Float, elapsednanos as Long, and
         * appversion as Double. Readers must cast to the matching type, as
         * parseMetadataAndExtensions does with as?. Other children are skipped, and a repeated
         * name overwrites the earlier value.
         */
        @Throws(java.lang.Exception::class)
        private fun parseExtensions(parser: XmlPullParser): HashMap<String, Any> {
            parser.require(XmlPullParser.START_TAG, ns, "extensions")
            val extensions: HashMap<String, Any> = HashMap()
            while (parsingContinues(parser.next())) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when(parser.name) {
                        "entries" -> {
                            val entries: Int? = parseInteger(parser, "entries")
                            if (entries != null) {
                                extensions["entries"] = entries
                            }
                        }
                        "tracks" -> {
                            val tracks: Int? = parseInteger(parser, "tracks")
                            if (tracks != null) {
                                extensions["tracks"] = tracks
                            }
                        }
                        "accuracy" -> {
                            val accuracy: Float? = parseFloat(parser, "accuracy")
                            if (accuracy != null) {
                                extensions["accuracy"] = accuracy
                            }
                        }
                        "elapsednanos" -> {
                            val elapsednanos: Long? = parseLong(parser, "elapsednanos")
                            if (elapsednanos != null) {
                                extensions["elapsednanos"] = elapsednanos
                            }
                        }
                        "bearing" -> {
                            val bearing: Float? = parseFloat(parser, "bearing")
                            if (bearing != null) {
                                extensions["bearing"] = bearing
                            }
                        }
                        "appversion" -> {
                            val appversion: Double? = parseDouble(parser, "appversion")
                            if (appversion != null) {
                                extensions["appversion"] = appversion
                            }
                        }
                        "speed" -> {
                            val speed: Float? = parseFloat(parser, "speed")
                            if (speed != null) {
                                extensions["speed"] = speed
                            }
                        }
                        else -> skip(parser)
                    }
                }
            }
            parser.require(XmlPullParser.END_TAG, ns, "extensions")
            return extensions
        }

        /**
         * Text is not trimmed, so surrounding whitespace or an empty element makes toInt throw
         * NumberFormatException.
         */
        @Throws(java.lang.Exception::class)
        private fun parseInteger(parser: XmlPullParser, tag: String): Int? {
            parser.require(XmlPullParser.START_TAG, ns, tag)
            val result = parseText(parser).toInt()
            parser.require(XmlPullParser.END_TAG, ns, tag)
            return result
        }

        @Throws(java.lang.Exception::class)
        private fun parseLong(parser: XmlPullParser, tag: String): Long? {
            parser.require(XmlPullParser.START_TAG, ns, tag)
            val result: Long = parseText(parser).toLong()
            parser.require(XmlPullParser.END_TAG, ns, tag)
            return result
        }

        @Throws(java.lang.Exception::class)
        private fun parseDouble(parser: XmlPullParser, tag: String): Double? {
            parser.require(XmlPullParser.START_TAG, ns, tag)
            val result: Double = parseText(parser).toDouble()
            parser.require(XmlPullParser.END_TAG, ns, tag)
            return result
        }

        @Throws(java.lang.Exception::class)
        private fun parseFloat(parser: XmlPullParser, tag: String): Float? {
            parser.require(XmlPullParser.START_TAG, ns, tag)
            val result: Float = parseText(parser).toFloat()
            parser.require(XmlPullParser.END_TAG, ns, tag)
            return result
        }

        /**
         * The text is parsed by Joda's ISO date-time parser; malformed text throws
         * IllegalArgumentException instead of returning null.
         */
        @Throws(java.lang.Exception::class)
        private fun parseDateTime(parser: XmlPullParser, tag: String): DateTime? {
            parser.require(XmlPullParser.START_TAG, ns, tag)
            val dateString: String = parseText(parser)
            val dateTime: DateTime? = ISODateTimeFormat.dateTimeParser().parseDateTime(dateString)
            parser.require(XmlPullParser.END_TAG, ns, tag)
            return dateTime
        }

        @Throws(java.lang.Exception::class)
        private fun parseString(parser: XmlPullParser, tag: String): String {
            parser.require(XmlPullParser.START_TAG, ns, tag)
            val result = parseText(parser)
            parser.require(XmlPullParser.END_TAG, ns, tag)
            return result
        }

        /**
         * Accepts a year optionally followed by a time zone offset. It keeps the text before the
         * first '+' or, if there is no '+', before the first '-'.
         */
        @Throws(java.lang.Exception::class)
        private fun parseYear(parser: XmlPullParser): Int? {
            parser.require(XmlPullParser.START_TAG, ns, "year")
            var yearString: String = parseText(parser)
            // strip a trailing time zone offset from the year
            val plusSignIndex = yearString.indexOf('+')
            val hyphenIndex = yearString.indexOf('-')
            // A '+' takes precedence over any '-'. For example, four digits followed by "+01:00"
            // are cut at the '+', and four digits followed by "-05:00" are cut at the '-'. Text
            // starting with '-' is cut to an empty string, and toInt throws.
            val indexToRemoveFrom =
                if (plusSignIndex == -1) { // no plus sign
                    hyphenIndex
                } else {
                    plusSignIndex
                }
            if (indexToRemoveFrom != -1) {
                yearString = yearString.substring(0, indexToRemoveFrom)
            }
            // Any characters left after the cut, such as a trailing 'Z', make toInt throw
            // NumberFormatException.
            val result = yearString.toInt()
            parser.require(XmlPullParser.END_TAG, ns, "year")
            return result
        }

        /**
         * Expects to be on a start tag and always leaves the parser on the matching end tag, which
         * is what callers' END_TAG require relies on.
         */
        @Throws(java.lang.Exception::class)
        private fun parseText(parser: XmlPullParser): String {
            var result: String = ""
            // An empty element gives END_TAG here right away, so the result stays an empty string
            // and the parser is already on the end tag.
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.text
                // Moves past trailing whitespace to the end tag. It throws if a child element
                // follows the text, so mixed content is rejected.
                parser.nextTag()
            }

            return result
        }

        /**
         * Consumes the whole subtree of the current start tag and stops on its matching end tag.
         * For example, for a with one child b: depth goes 1, then 2 at b's start, 1 at b's end and
         * 0 at a's end, where the loop stops.
         */
        @Throws(java.lang.Exception::class)
        private fun skip(parser: XmlPullParser) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                throw java.lang.IllegalStateException()
            }
            var depth = 1
            // Text and other events are ignored; only start and end tags change the depth.
            while (depth != 0) {
                when (parser.next()) {
                    XmlPullParser.END_TAG -> depth--
                    XmlPullParser.START_TAG -> depth++
                }
            }
        }

        /**
         * Callers use this as their child-loop condition: it returns false on an end tag or at the
         * end of the document. Because each child handler consumes its own end tag, the first
         * END_TAG seen belongs to the enclosing element.
         */
        private fun parsingContinues(next: Int): Boolean {
            return (!(next == XmlPullParser.END_TAG || next == XmlPullParser.END_DOCUMENT))
        }

    }
}
