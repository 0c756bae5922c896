/*
 * Package-private value type for a segment between two Points with a text label. The label is part
 * of equality and hashing, and it also drives toString. The two-argument constructor sets the
 * default label, which makes toString print both endpoints; any other label is printed as it is.
 */
package com.taltanex.sportler.tooling;

class LineSegment {
    final Point first;
    final Point second;
    final String name;

    public LineSegment(final Point first, final Point second) {
        this.first = first;
        this.second = second;
        // Default label that toString checks for, so passing "LineSegment" to the three-argument
        // constructor behaves like leaving the name out.
        this.name = "LineSegment";
    }

    public LineSegment(final Point first, final Point second, final String name) {
        this.first = first;
        this.second = second;
        this.name = name;
    }

    /**
     * Generate a bounding box for the line segment
     * @return 2 points for the bounding box. 1: minimum corner, 2: maximum corner
     */
    public Point[] getBoundingBox() {
        // Corners are taken per axis. For example, first (3, 1) and second (1, 4) give minimum (1,
        // 1) and maximum (3, 4).
        final Point corner1 = new Point(Math.min(this.first.x, this.second.x), Math.min(this.first.y, this.second.y));
        final Point corner2 = new Point(Math.max(this.first.x, this.second.x), Math.max(this.first.y, this.second.y));

        return new Point[] { corner1, corner2 };
    }

    @Override
    public String toString() {
        if(this.name.equals("LineSegment")) {
            return "LineSegment [" + this.first + " to " + this.second + "]";
        }

        else {
            return this.name;
        }
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public int hashCode() {
        // Hashes first, name and second, the same three fields that equals compares, each with a
        // null slot of 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((first == null) ? 0 : first.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((second == null) ? 0 : second.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so this equals returns false for a subclass instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Endpoint order and label both count: a segment from a to b does not equal one from b to
        // a, nor one with the same endpoints under another name.
        LineSegment other = (LineSegment) obj;
        if (first == null) {
            if (other.first != null) {
                return false;
            }
        }

        else if (!first.equals(other.first)) {
            return false;
        }

        if (name == null) {
            if (other.name != null) {
                return false;
            }
        }

        else if (!name.equals(other.name)) {
            return false;
        }

        if (second == null) {
            return other.second == null;
        }

        else {
            return second.equals(other.second);
        }
    }

}
