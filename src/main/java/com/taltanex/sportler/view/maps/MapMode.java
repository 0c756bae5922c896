/*
 * Display modes that MapItem and SeekBarChart switch their behaviour on.
 */
package com.taltanex.sportler.view.maps;

public enum MapMode {
    Live, History,

    Trim
}
