/*
 * Callbacks a ChartPopulator task invokes before and after its background work.
 */
package com.taltanex.sportler.fragments.viewpopulator;

public interface ChartPopulatorTaskState {

    void preExecute();

    void postExecute(ChartPopulatorResultTuple chartPopulatorResultTupel);

}
