/*
 * Mutable holder for three score totals, each defaulting to 0.0.
 */
package com.taltanex.sportler.managers.support;

public class ScoreStatistics {

    public double maxSpeed;
    public double maxAltitude;
    public double totalDistance;

}
