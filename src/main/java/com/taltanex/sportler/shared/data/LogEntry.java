/*
 * Represents one recorded location sample and converts it between formats. Entries come from an
 * Android Location, from a GPX track point, from an XML element read with XmlPullParser, or from
 * one separator-joined text line, and the two serialize methods write the XML and text forms back
 * out. The XML writer and parser share tag names, and the text writer and parser share field
 * order, so a field added to one side must be added to its partner. historicEntryId is excluded
 * from Firebase mapping and written by neither serializer, while speed and altitude units come
 * from Configuration rather than from the entry.
 */
package com.taltanex.sportler.shared.data;

import android.location.Location;

import com.google.firebase.database.Exclude;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXTrackPoint;
import com.taltanex.sportler.tooling.UnitType;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class LogEntry {
    /**
     * Set to -1 for entries made from a Location; the parse methods leave it at 0, and cloneAs
     * carries it over.
     */
    private long historicEntryId;

    private LogEntryType logType;
    private String provider;
    private float accuracy;
    private long time;
    private long elapsedRealtimeNanos;
    private double latitude;
    private double longitude;
    private float speed;
    private float bearing;
    private double altitude;


    /**
     * Leaves every field at its default; the parse methods then assign fields one by one.
     */
    public LogEntry() { }

    public LogEntry(LogEntryType logType, Location location) {
        this(logType, location.getProvider(), location.getAccuracy(),
                location.getTime(), location.getElapsedRealtimeNanos(), location.getLatitude(),
                location.getLongitude(), location.getSpeed(),
                location.getBearing(), location.getAltitude());
    }

    /**
     * Delegates with historicEntryId -1, which marks an entry that was not given one.
     */
    private LogEntry(LogEntryType logType, String provider, float accuracy, long time, long elapsedRealtimeNanos, double latitude, double longitude, float speed, float bearing, double altitude) {
        this(-1, logType, provider, accuracy, time, elapsedRealtimeNanos, latitude, longitude, speed, bearing, altitude);
    }
    public LogEntry(long historicEntryId, LogEntryType logType, String provider, float accuracy, long time, long elapsedRealtimeNanos, double latitude, double longitude, float speed, float bearing, double altitude) {
        this.historicEntryId = historicEntryId;
        this.logType = logType;
        this.provider = provider;
        this.accuracy =  accuracy;
        this.time = time;
        this.elapsedRealtimeNanos = elapsedRealtimeNanos;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.bearing = bearing;
        this.altitude = altitude;
    }

    @Exclude
    public long getHistoricEntryId(){
        return historicEntryId;
    }

    public LogEntryType getLogType() {
        return this.logType;
    }

    public float getAccuracy() {
        return this.accuracy;
    }

    public double getAltitude() {
        return this.altitude;
    }

    public float getBearing() {
        return this.bearing;
    }

    public long getElapsedRealtimeNanos() {
        return this.elapsedRealtimeNanos;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getProvider() {
        return this.provider;
    }

    public float getSpeed() {
        return this.speed;
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(long value){
        this.time = value;
    }

    /**
     * Every entry reports the same unit, taken from the global Configuration setting rather than
     * stored per entry.
     */
    @Exclude
    public UnitType getSpeedUnitType() {
        return Configuration.unitForPersistedSpeed;
    }

    @Exclude
    public UnitType getAltitudeUnitType() {
        return Configuration.unitForPersistedAltitude;
    }

    /**
     * Returns the approximate distance in meters between this location and the given location.
     * Distance is defined using the WGS84 ellipsoid.
     * @param location the destination location
     * @return the approximate distance in meters
     */
    public float distanceTo(LogEntry location) {
        // Only position fields are copied into temporary Location objects so the platform's
        // distance calculation can be reused; time, speed and accuracy play no part.
        Location loc1 = new Location(this.provider);
        loc1.setLatitude(this.latitude);
        loc1.setLongitude(this.longitude);
        loc1.setAltitude(this.altitude);

        Location loc2 = new Location(location.getProvider());
        loc2.setLatitude(location.getLatitude());
        loc2.setLongitude(location.getLongitude());
        loc2.setAltitude(location.getAltitude());

        return loc1.distanceTo(loc2);
    }

    /**
     * Copies every value including historicEntryId and changes only the type, e.g. turning a
     * Tracking sample into an EndPoint at the same place and time.
     */
    public LogEntry cloneAs(LogEntryType logType) {
        return new LogEntry(historicEntryId, logType, provider,
                accuracy, time, elapsedRealtimeNanos, latitude,
                longitude, speed, bearing, altitude);
    }

    @Override
    public String toString() {
        // Starts with a line break and puts each field on its own indented line using the platform
        // separator; historicEntryId is left out.
        String newLine = System.getProperty("line.separator");
        String row = newLine;
        row+="  LogType: " + this.getLogType() + newLine;
        row+="  Provider: " + this.getProvider() + newLine;
        row+="  Accuracy: " + this.getAccuracy() + newLine;
        row+="  Time: " + this.getTime() + newLine;
        row+="  ElapsedRealtimeNanos: " + this.getElapsedRealtimeNanos() + newLine;
        row+="  Latitude: " + this.getLatitude() + newLine;
        row+="  Longitude: " + this.getLongitude() + newLine;
        row+="  Speed: " + this.getSpeed() + newLine;
        row+="  Bearing: " + this.getBearing() + newLine;
        row+="  Altitude: " + this.getAltitude() + newLine;
        return row;
    }


    /**
     * Writes a LogEntry element with one child per field, each tagged with a type attribute naming
     * its Java type; parse(XmlPullParser) matches these tag names but does not read the attribute.
     * The time field is written under the Timestamp tag.
     */
    public static void serialize(LogEntry entry, XmlSerializer xml) throws IOException {
        xml.startTag(null,LogEntry.class.getSimpleName());

        xml.startTag(null,"LogType");
        xml.attribute(null,"type","string");
        xml.text(entry.getLogType().toString());
        xml.endTag(null,"LogType");

        xml.startTag(null,"Provider");
        xml.attribute(null,"type","string");
        xml.text(entry.getProvider());
        xml.endTag(null,"Provider");

        xml.startTag(null,"Accuracy");
        xml.attribute(null,"type","float");
        xml.text(Float.toString(entry.getAccuracy()));
        xml.endTag(null,"Accuracy");

        xml.startTag(null,"Timestamp");
        xml.attribute(null,"type","long");
        xml.text(Long.toString(entry.getTime()));
        xml.endTag(null,"Timestamp");

        xml.startTag(null,"ElapsedRealtimeNanos");
        xml.attribute(null,"type","long");
        xml.text(Long.toString(entry.getElapsedRealtimeNanos()));
        xml.endTag(null,"ElapsedRealtimeNanos");

        xml.startTag(null,"Latitude");
        xml.attribute(null,"type","double");
        xml.text(Double.toString(entry.getLatitude()));
        xml.endTag(null,"Latitude");

        xml.startTag(null,"Longitude");
        xml.attribute(null,"type","double");
        xml.text(Double.toString(entry.getLongitude()));
        xml.endTag(null,"Longitude");

        xml.startTag(null,"Speed");
        xml.attribute(null,"type","float");
        xml.text(Float.toString(entry.getSpeed()));
        xml.endTag(null,"Speed");

        xml.startTag(null,"Bearing");
        xml.attribute(null,"type","float");
        xml.text(Float.toString(entry.getBearing()));
        xml.endTag(null,"Bearing");

        xml.startTag(null,"Altitude");
        xml.attribute(null,"type","double");
        xml.text(Double.toString(entry.getAltitude()));
        xml.endTag(null,"Altitude");

        xml.endTag(null,LogEntry.class.getSimpleName());
    }

    /**
     * Appends the ten fields in the order parse(String, String) expects, each followed by the
     * separator, including the last, so with "," this gives e.g.
     * "Tracking,gps,5.0,1000,...,512.0,". No line break is added, so the caller separates entries.
     */
    public static void serialize(LogEntry entry, StringBuilder builder, String seperator){
        builder.append(entry.logType +seperator);
        builder.append(entry.provider +seperator);
        builder.append(entry.accuracy +seperator);
        builder.append(entry.time +seperator);
        builder.append(entry.elapsedRealtimeNanos +seperator);
        builder.append(entry.latitude +seperator);
        builder.append(entry.longitude +seperator);
        builder.append(entry.speed +seperator);
        builder.append(entry.bearing +seperator);
        builder.append(entry.altitude +seperator);

    }

    /**
     * Expects the parser on the LogEntry start tag. Child elements may come in any order, unknown
     * ones are skipped with their content, and fields with no element keep their defaults of 0 or
     * null.
     */
    public static LogEntry parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        String ns = null;
        parser.require(XmlPullParser.START_TAG, ns, "LogEntry");

        LogEntry entry = new LogEntry();
        // Each read helper stops on its child's end tag, so the first END_TAG this loop meets is
        // the LogEntry end tag, which ends the entry.
        while (parser.next() != XmlPullParser.END_TAG){
            // Whitespace text between children is passed over here.
            if (parser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            String name = parser.getName();
            switch (name){
                case "LogType": entry.logType = readLogType(parser,"LogType"); break;
                case "Provider": entry.provider = readString(parser,"Provider"); break;
                case "Accuracy": entry.accuracy = readFloat(parser,"Accuracy"); break;
                case "Timestamp": entry.time = readLong(parser,"Timestamp"); break;
                case "ElapsedRealtimeNanos": entry.elapsedRealtimeNanos = readLong(parser,"ElapsedRealtimeNanos"); break;
                case "Latitude": entry.latitude = readDouble(parser,"Latitude"); break;
                case "Longitude": entry.longitude = readDouble(parser,"Longitude"); break;
                case "Speed": entry.speed = readFloat(parser,"Speed"); break;
                case "Bearing": entry.bearing = readFloat(parser,"Bearing"); break;
                case "Altitude": entry.altitude = readDouble(parser,"Altitude"); break;
                default: skipXmlElement(parser);
            }
        }
        return entry;
    }
    /**
     * Throws IllegalArgumentException when the text is not exactly one of the LogEntryType names.
     */
    private static LogEntryType readLogType(XmlPullParser parser,String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG,null,name);
        String req = readText(parser);
        parser.require(XmlPullParser.END_TAG,null,name);
        return LogEntryType.valueOf(req);
    }

    private static String readString (XmlPullParser parser,String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG,null,name);
        String req = readText(parser);
        parser.require(XmlPullParser.END_TAG,null,name);
        return req;
    }

    private static long readLong(XmlPullParser parser,String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, name);
        String req = readText(parser);
        parser.require(XmlPullParser.END_TAG,null,name);
        return Long.parseLong(req);
    }

    private static float readFloat(XmlPullParser parser,String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, name);
        String req = readText(parser);
        parser.require(XmlPullParser.END_TAG,null,name);
        return Float.parseFloat(req);
    }

    private static double readDouble(XmlPullParser parser,String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, name);
        String req = readText(parser);
        parser.require(XmlPullParser.END_TAG,null,name);
        return Double.parseDouble(req);
    }

    /**
     * Returns the element's text and moves to its end tag. For an empty element such as
     * <Provider/> the next event is already the end tag and "" is returned, which makes the
     * numeric readers throw NumberFormatException.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Skips the current element and everything inside it by counting depth, e.g.
     * <Extra><a/></Extra> goes 1 at start, 2 at <a>, 1 at </a>, 0 at </Extra>, leaving the parser
     * on the skipped element's end tag.
     */
    private static void skipXmlElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Reads the ten fields in the order serialize(LogEntry, StringBuilder, String) writes them;
     * String.split treats the separator as a regular expression and drops the trailing empty part
     * left by the final separator. A line with fewer than ten parts throws
     * ArrayIndexOutOfBoundsException, and historicEntryId stays 0.
     */
    public static LogEntry parse(String line, String seperator) {

        String[] parts = line.split(seperator);

        LogEntry entry = new LogEntry();

        entry.logType = LogEntryType.valueOf(parts[0]);
        entry.provider = parts[1];
        entry.accuracy = Float.parseFloat(parts[2]);
        entry.time = Long.parseLong(parts[3]);
        entry.elapsedRealtimeNanos = Long.parseLong(parts[4]);
        entry.latitude = Double.parseDouble(parts[5]);
        entry.longitude = Double.parseDouble(parts[6]);
        entry.speed = Float.parseFloat(parts[7]);
        entry.bearing = Float.parseFloat(parts[8]);
        entry.altitude = Double.parseDouble(parts[9]);

        return entry;

    }

    /**
     * Builds an entry from a GPX point. Type and provider fall back to Tracking and "gps", while
     * accuracy, bearing and elapsed nanos come from point extensions with zero defaults. prev
     * supplies the previous entry for the speed calculation when the file has no speed.
     */
    public static LogEntry parse(GPXTrackPoint point, LogEntry prev){

        LogEntry entry = new LogEntry();

        entry.logType = getLogType(point);
        entry.provider = getProvider(point);
        entry.time = point.getTime().getMillis();
        entry.latitude = point.getLatitude();
        entry.longitude = point.getLongitude();
        entry.altitude = point.getElevation();

        entry.accuracy = getExtension(point,"accuracy",0.0f);
        entry.bearing = getExtension(point,"bearing",0.0f);
        entry.elapsedRealtimeNanos = getExtension(point,"elapsednanos",0l);
        // Speed is set last because, when computed, it uses this entry's time and position, which
        // must already be filled.
        entry.speed = getSpeed(entry, point, prev);

        return entry;

    }

    /**
     * Any failure, such as a null or unrecognised type, yields Tracking.
     */
    private static LogEntryType getLogType(GPXTrackPoint point)
    {
        try {
            return LogEntryType.valueOf(point.getType());
        } catch (Exception e) {
            return LogEntryType.Tracking;
        }
    }

    private static String getProvider(GPXTrackPoint point){
        if (point.getSrc() == null || point.getSrc().isEmpty()){
            return "gps";
        } else {
            return point.getSrc();
        }
    }

    /**
     * Prefers a speed extension from the file. Otherwise it divides the distance to last in meters
     * by the time between them in seconds, e.g. 50 m over 10000 ms gives 5.0. With no previous
     * entry the speed is 0.
     */
    private static float getSpeed(LogEntry result, GPXTrackPoint point, LogEntry last){

        float speed = 0;

        if (point.getExtensions() != null && point.getExtensions().containsKey("speed")){

            // firstly use speed if from file
            speed = getExtension(point,"speed",0.0f);

        } else if (last != null){

            // calculating speed from location
            speed  = result.distanceTo(last) / ((float)(result.time - last.time) / 1000.0f);
            // Equal timestamps divide by zero and give infinity or NaN, which is stored as 0.
            if (Float.isNaN(speed) || Float.isInfinite(speed)){
                speed = 0;
            }

            // detection of speed errors
            // sometimes the gps does not locate correctly, trimming the result to the last valid
            // speed to keep statistics clean
            if (last.speed > 0.0f && speed > 5.0f && speed > last.speed * 10){
                speed = last.speed;
            } else if (last.speed > 0.0f && speed > 10.0f && speed > last.speed * 5){
                speed = last.speed;
            } else if (last.speed > 0.0f && speed > 20.0f && speed > last.speed * 2){
                speed = last.speed;
            }

        }
        return speed;
    }

    /**
     * Returns defValue when the extension map is null, the key is absent or its value is null; the
     * exception from a null map is caught here.
     */
    private static <T> T getExtension(GPXTrackPoint point, String key, T defValue){
        try{
            T value = (T) point.getExtensions().get(key);
            return value != null ? value : defValue;
        } catch (Exception e){
            return defValue;
        }
    }

}
