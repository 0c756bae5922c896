/*
 * Writes tracking data as a GPX 1.1 XML file by streaming elements through one XmlSerializer into
 * a FileOutputStream that is opened when the object is built. Callers must call writeStartOfFile
 * first, because it creates the serializer that every other method uses. After that they call
 * writeTrackToFile once per track, then either writeEndOfFile to close the root element or cancel
 * to discard the file. Each track becomes a trk with one trkseg, and every LogEntry becomes a
 * trkpt; the overloaded writeTag helpers all funnel into the String version.
 */
package com.taltanex.sportler.managers.fileformats.gpx

import android.os.Build
import android.util.Xml
import com.taltanex.sportler.managers.fileformats.TrackInformation
import com.taltanex.sportler.shared.data.LogEntry
import com.taltanex.sportler.shared.data.LogEntryType
import com.taltanex.sportler.shared.interfaces.iTaskCallback
import com.taltanex.sportler.view.utils.DateUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import org.xmlpull.v1.XmlSerializer

class GPXWriter(val fileName: String, val outputFile: File) {

    private val TAG: String = GPXWriter::class.java.simpleName
    /**
     * Opening the stream here creates or truncates the target file as soon as the writer is
     * constructed, before any XML is written.
     */
    private val fileOutputStream: FileOutputStream = FileOutputStream(outputFile)
    /**
     * Stays unassigned until writeStartOfFile runs, so calling any writing method earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var serializer: XmlSerializer

    @Throws(IOException::class)
    fun writeStartOfFile(trackCount: Int) {

        serializer = Xml.newSerializer()
        serializer.setOutput(fileOutputStream, "UTF-8")

        // The null encoding leaves the encoding out of the declaration, and the true flag writes
        // standalone="yes".
        serializer.startDocument(null, java.lang.Boolean.valueOf(true))
        // Turns on line breaks and indentation in the output, so nested elements come out on
        // separate indented lines.
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true)

        serializer.startTag(null, "gpx")
        serializer.attribute(null, "version", "1.1")
        serializer.attribute(null, "creator", "Sportler Ski Tracker")
        serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1")
        serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
        serializer.attribute(null, "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd")

            // These root extensions record the app version and the trackCount passed in, before
            // the metadata element.
            serializer.startTag(null, "extensions")
            writeTag("appversion", "0.85")
            writeTag("tracks", trackCount)
            serializer.endTag(null, "extensions")

        writeMetadata()
    }


    //*****************************************************************************
    // METADATA
    //*****************************************************************************
    @Throws(IOException::class)
    private fun writeMetadata() {
        // Metadata holds the file name and a fixed author block; nothing in it depends on the
        // track data.
        serializer.startTag(null, "metadata")

        writeTag("name", fileName)
        writeAuthor()

        serializer.endTag(null, "metadata")
    }

    @Throws(IOException::class)
    private fun writeAuthor() {
        serializer.startTag(null, "author")

        writeTag("name", "Sample Studio")
        writeEmail()
        writeLink()

        serializer.endTag(null, "author")
    }

    @Throws(IOException::class)
    private fun writeEmail() {
        serializer.startTag(null, "email")

        // GPX stores an email address as separate id and domain attributes rather than as one text
        // value.
        serializer.attribute(null, "id", "contact")
        serializer.attribute(null, "domain", "mail.example")

        serializer.endTag(null, "email")
    }

    @Throws(IOException::class)
    private fun writeLink() {
        serializer.startTag(null, "link")

        // The link target is an attribute, and its display label is a nested text element.
        serializer.attribute(null, "href", "https://tracker.example")
        writeTag("text", "tracker.example")

        serializer.endTag(null, "link")
    }

    @Throws(IOException::class)
    private fun writeBounds(trackInformation: TrackInformation) {
        // The min and max values start at opposite extremes, so the first entry sets all four.
        // With no entries, these sentinel values are written unchanged.
        var minLat = Double.MAX_VALUE
        var maxLat = -Double.MAX_VALUE
        var minLon = Double.MAX_VALUE
        var maxLon = -Double.MAX_VALUE

        val data = trackInformation.loggingData.getData(false)
        for (entry in data) {
            if (entry.latitude < minLat) minLat = entry.latitude
            if (entry.latitude > maxLat) maxLat = entry.latitude
            if (entry.longitude < minLon) minLon = entry.longitude
            if (entry.longitude > maxLon) maxLon = entry.longitude
        }

        serializer.startTag(null, "bounds")
        serializer.attribute(null, "minlat", java.lang.Double.toString(minLat))
        serializer.attribute(null, "maxlat", java.lang.Double.toString(maxLat))
        serializer.attribute(null, "minlon", java.lang.Double.toString(minLon))
        serializer.attribute(null, "maxlon", java.lang.Double.toString(maxLon))
        serializer.endTag(null, "bounds")

    }


    //*****************************************************************************
    // TRACK
    //*****************************************************************************
    @Throws(IOException::class)
    fun writeTrackToFile(trackName: String, trackInformation: TrackInformation, callback: iTaskCallback) {

        serializer.startTag(null, "trk")

        // 1. name
        serializer.startTag(null, "name")
        serializer.text(trackName)
        serializer.endTag(null, "name")

        // 2. desc (optional)
        val notes = trackInformation.notes
        // An empty but non-null note still produces an empty desc element; only null skips it.
        if (notes != null) {
            serializer.startTag(null, "desc")
            val trackNotes = removeEmojiForLollipopAndBelow(notes)
            serializer.text(trackNotes)
            serializer.endTag(null, "desc")
        }

        // 3. extensions
            serializer.startTag(null, "extensions")

            // The entries count comes from this call to getData(false); writeTrackSegment calls it
            // again to write the points.
            val data = trackInformation.loggingData.getData(false)
            writeTag("entries", data.size)

            serializer.endTag(null, "extensions")

        // 4. recorded tracks.
        writeTrackSegment(trackInformation, callback)

        serializer.endTag(null, "trk")
    }

    private fun removeEmojiForLollipopAndBelow(note: String): String {
        // Only remove emoji if the android version is Lollipop and below.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            note
        } else {
            // Removes every character outside the letter, mark, number, punctuation, separator,
            // format, surrogate and whitespace classes, which drops symbols. For example, "Run +5"
            // becomes "Run 5".
            note.replace("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]".toRegex(), "")
        }
    }

    @Throws(IOException::class)
    private fun writeTrackSegment(trackInformation: TrackInformation, callback: iTaskCallback) {
        serializer.startTag(null, "trkseg")

        val data = trackInformation.loggingData.getData(false)
        val size = data.size

        // report progress in steps of about one percent.
        val increments: Int = if (size >= 100) {
            // Yields one report per roughly one percent of the points: 250 entries give floor(2.5)
            // = 2, so progress is reported at i = 0, 2, 4, and so on. With fewer than 100 entries,
            // every point is reported.
            Math.floor((size.toDouble() / 100)).toInt()
        } else {
            1
        }

        // With zero entries the loop never runs, so the divisions by size below never happen.
        for (i in data.indices) {
            writeTrackPoint(data[i])

            if (i % increments == 0) {
                // Reports the count written so far and an integer percent clamped to 0..100. For
                // 250 entries at i = 0, this gives (1 * 100) / 250 = 0.
                callback.onTaskProgress(i + 1, size, Math.max(0, Math.min(100, ((i + 1) * 100) / size)))
            }
        }

        serializer.endTag(null, "trkseg")
    }

    @Throws(IOException::class)
    private fun writeTrackPoint(logEntry: LogEntry) {
        serializer.startTag(null, "trkpt")

        serializer.attribute(null, "lat", logEntry.latitude.toString())
        serializer.attribute(null, "lon", logEntry.longitude.toString())

        writeTag("ele", logEntry.altitude)
        // Date(long) reads the value as milliseconds since the epoch, and the Date overload of
        // writeTag formats it.
        writeTag("time", Date(logEntry.time))
        writeTag("src", logEntry.provider)
        writeTag("type", logEntry.logType)

            serializer.startTag(null, "extensions")

            writeTag("accuracy", logEntry.accuracy)
            writeTag("elapsednanos", logEntry.elapsedRealtimeNanos)
            writeTag("speed", logEntry.speed)
            writeTag("bearing", logEntry.bearing)

            serializer.endTag(null, "extensions")


        serializer.endTag(null, "trkpt")
    }

    //*****************************************************************************
    // OVERLOAD CONVENIENCE FUNCTIONS
    //*****************************************************************************
    @Throws(IOException::class)
    private fun writeTag(tag: String, value: LogEntryType) {
        // Each typed overload converts its value to text and delegates to the String version,
        // which wraps the text in one start and end tag pair.
        writeTag(tag, value.toString())
    }

    @Throws(IOException::class)
    private fun writeTag(tag: String, value: Date) {
        // The timestamp text comes from DateUtils.toISO8601UTC_StravaHack rather than from
        // Date.toString().
        writeTag(tag, DateUtils.toISO8601UTC_StravaHack(value))
    }

    @Throws(IOException::class)
    private fun writeTag(tag: String, value: Double) {
        writeTag(tag, value.toString())
    }

    @Throws(IOException::class)
    private fun writeTag(tag: String, value: Float) {
        writeTag(tag, value.toString())
    }

    @Throws(IOException::class)
    private fun writeTag(tag: String, value: Long) {
        writeTag(tag, value.toString())
    }

    @Throws(IOException::class)
    private fun writeTag(tag: String, value: Int) {
        writeTag(tag, value.toString())
    }

    //*****************************************************************************
    // WRITER:  Closing writer
    //*****************************************************************************
    @Throws(IOException::class)
    fun writeEndOfFile() {
        // The stream is closed in finally, so the file handle is released even if closing the XML
        // fails.
        try {
            // Closes the root element opened in writeStartOfFile; this requires every trk to have
            // been closed already.
            serializer.endTag(null, "gpx")
            serializer.endDocument()
            serializer.flush()
        } finally {
            fileOutputStream.close()
        }
    }

    @Throws(IOException::class)
    fun cancel(){
        try {
            // endDocument closes any start tags still open, so a partial track is closed before
            // the file is deleted.
            serializer.endDocument()
            serializer.flush()
        } finally {
            fileOutputStream.close()
            // The stream is closed before deletion, and the Boolean result of delete is not
            // checked.
            outputFile.delete()
        }
    }

    @Throws(IOException::class)
    private fun writeTag(name: String, value: String) {
        // The serializer escapes XML special characters in the value when writing it as text.
        serializer.startTag(null, name)
        serializer.text(value)
        serializer.endTag(null, name)
    }

}
