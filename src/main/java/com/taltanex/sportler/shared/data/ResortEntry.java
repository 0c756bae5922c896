/*
 * Groups a resort's id and name with its boundary points, lifts and pistes. The lists are final
 * references, but their contents can still change.
 */
package com.taltanex.sportler.shared.data;

import java.util.ArrayList;

public class ResortEntry {

    public final String id;
    public final String name;
    public final ArrayList<LocationEntry> areaBounds;
    public final ArrayList<LiftEntry> lifts;
    public final ArrayList<PisteEntry> pistes;

    public ResortEntry(String id, String name, ArrayList<LocationEntry> areaBounds, ArrayList<LiftEntry> lifts, ArrayList<PisteEntry> pistes) {
        this.id = id;
        this.name = name;
        this.areaBounds = areaBounds;
        this.lifts = lifts;
        this.pistes = pistes;
    }
}
