/* Stand-in for MPAndroidChart (not served): the legend; the app disables it and it is never drawn. */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
