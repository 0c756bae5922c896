/* Stand-in for material-intro (not served): one page of the intro. */
package com.heinrichreimersoftware.materialintro.slide;

import androidx.fragment.app.Fragment;

public interface Slide {

    /** The fragment the intro's pager shows for this slide; always the same instance. */
    Fragment getFragment();
}
