/*
 * Holds one piste: its id, name, type, difficulty and the ordered location points of its path, all
 * stored as given.
 */
package com.taltanex.sportler.shared.data;

import java.util.ArrayList;

public class PisteEntry {

    public final String id;
    public final String name;
    public final String type;
    public final String difficulty;
    public final ArrayList<LocationEntry> path;
    
    public PisteEntry(String id, String name, String type, String difficulty, ArrayList<LocationEntry> path) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.difficulty = difficulty;
        this.path = path;
    }
}
