package com.taltanex.sportler.tooling;

/**
 * A point in a plane, used by MathLib for offsets in meters and by LineSegment. Two points are
 * equal when both coordinates are, so LineSegment's equals and hashCode compare endpoints by value.
 */
public class Point {
    private static final String TAG = "Point";

    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Point other = (Point) obj;
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
