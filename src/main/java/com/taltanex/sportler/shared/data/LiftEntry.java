/*
 * Immutable description of a lift: id, name, type, capacity and its path as LocationEntry points;
 * the path list is kept as passed in, not copied.
 */
package com.taltanex.sportler.shared.data;

import java.util.ArrayList;

public class LiftEntry {
    public final String id;
    public final String name;
    public final String type;
    public final int capacity;

    public final ArrayList<LocationEntry> path;

    public LiftEntry(String id, String name, String type, int capacity, ArrayList<LocationEntry> path){
            this.id = id;
            this.name =  name;
            this.type = type;
            this.capacity = capacity;
            this.path = path;

    }
}
