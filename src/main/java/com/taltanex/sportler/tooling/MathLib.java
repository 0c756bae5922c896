package com.taltanex.sportler.tooling;

import com.google.android.gms.maps.model.LatLng;
import com.taltanex.sportler.shared.data.LogEntry;

import java.util.ArrayList;

/**
 * EARTH_RADIUS and the local r in distance_on_geoid hold the same value; change both together or
 * distances and offsets stop agreeing.
 */
public class MathLib {

	private static final double EARTH_RADIUS = 6378100;

	/**
	 * Rounds half up to decimalPoints places, e.g. round(3.14159, 2): 314.159 -> 314 -> 3.14.
	 * Negative decimalPoints round to tens, hundreds and so on.
	 */
	public static double round(double input, int decimalPoints) {
		double tempValue = Math.pow(10, decimalPoints);
		double result = Math.round(input * tempValue);
		return (double) (result / tempValue);
	}
	
	/**
	 * Returns the line's angle from the x axis in degrees, 0 to 90, ignoring direction. Equal x
	 * values give 90; two identical points give NaN.
	 */
	public static double angle(double x1, double y1, double x2, double y2) {
        return Math.abs(Math.atan((y1-y2)/(x1-x2)) * (180/Math.PI));
    }
	
	/**
	 * Circle points are metre offsets around (0,0); x is applied as the north offset and y as the
	 * east offset of center.
	 */
	public static ArrayList<LatLng> calculateCircleLatLng(LatLng center, double radiusInMeters, int resolution) {
        ArrayList<LatLng> circlePoints = new ArrayList<>();
        ArrayList<Point> points = calculateCircle(new Point(0, 0), radiusInMeters, resolution);
        for(Point point : points) {
            circlePoints.add(offsetLatLng(center, point.x, point.y));
        }
        return circlePoints;
    }

    /**
     * Returns exactly resolution points, starting at center.x + radius (angle 0) and going
     * counter-clockwise, without repeating the first point. Resolution 4 gives 0, 90, 180 and 270
     * degrees; resolution 0 gives an empty list.
     */
    public static ArrayList<Point> calculateCircle(Point center, double radiusInMeters, int resolution) {
        double angleDifferenceInRad = (2* Math.PI /resolution);
        ArrayList<Point> circlePositions = new ArrayList<>();
        double offsetX, offsetY;
        double angleInRad = 0;
        for(int i = 0; i < resolution; i++) {
            offsetX = center.x + radiusInMeters  * Math.cos(angleInRad);
            offsetY = center.y + radiusInMeters * Math.sin(angleInRad);
            circlePositions.add(new Point(offsetX, offsetY));
            angleInRad += angleDifferenceInRad;
        }
        return circlePositions;
    }

    /**
     * 1000 m north adds 1000 / 6378100 * 57.2958 ≈ 0.00898 degrees. East offsets are divided by
     * cos(latitude), so at 60 degrees they double and near the poles they grow without bound.
     */
    public static LatLng offsetLatLng(LatLng positionToOffset, double offsetLatitudeInMeters, double offsetLongitudeInMeters) {
        double newLongitude = positionToOffset.longitude + (offsetLongitudeInMeters / EARTH_RADIUS) * (180 / Math.PI) / Math.cos(positionToOffset.latitude * Math.PI / 180);
        double newLatitude = positionToOffset.latitude + (offsetLatitudeInMeters / EARTH_RADIUS) * (180/ Math.PI);
        return new LatLng(newLatitude, newLongitude);
    }

	/**
	 * Calculates a speed value in meters per second out of two sequential log entries.
	 * 
	 * @param logEntryPrevious The log entry directly before the recent one, containing information like location and time 
	 * @param logEntryRecent The actual recent log entry, containing information like location and time 
	 * @return The speed in meters per second. 
	 */
	private static double calculateSpeed(LogEntry logEntryPrevious, LogEntry logEntryRecent) {
		
		// distance in meters
		double distance = distance_on_geoid(logEntryPrevious.getLatitude(), logEntryPrevious.getLongitude(), logEntryRecent.getLatitude(), logEntryRecent.getLongitude());
		
		// time difference in milliseconds
		long timeLonger = logEntryRecent.getTime();
		long timeShorter = logEntryPrevious.getTime();
		// Equal timestamps make this 0, so the speed becomes Infinity, or NaN when the distance is
		// also 0.
		long timeDifference = timeLonger - timeShorter;
		
		// speed in meters per second
		double speed = distance / (timeDifference / 1000.0);
		
		return speed;
		
	}

	/**
	 * Used for calculating speed
	 */
	private static double distance_on_geoid(double lat1, double lon1, double lat2, double lon2) {
		// Convert degrees to radians
		lat1 = lat1 * Math.PI / 180.0;
		lon1 = lon1 * Math.PI / 180.0;
		lat2 = lat2 * Math.PI / 180.0;
		lon2 = lon2 * Math.PI / 180.0;
		// radius of earth in metres
		double r = EARTH_RADIUS;
		// P
		double rho1 = r * Math.cos(lat1);
		double z1 = r * Math.sin(lat1);
		double x1 = rho1 * Math.cos(lon1);
		double y1 = rho1 * Math.sin(lon1);
		// Q
		double rho2 = r * Math.cos(lat2);
		double z2 = r * Math.sin(lat2);
		double x2 = rho2 * Math.cos(lon2);
		double y2 = rho2 * Math.sin(lon2);
		// Dot product
		double dot = (x1 * x2 + y1 * y2 + z1 * z2);
		// Dividing by r squared gives the cosine of the central angle between the two points; the
		// arc length is r times that angle.
		double cos_theta = dot / (r * r);
		double theta = Math.acos(cos_theta);
		// Distance in Metres
		return r * theta;
	}

}
