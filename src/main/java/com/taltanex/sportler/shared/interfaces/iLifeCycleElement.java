/*
 * Four lifecycle hooks, start, pause, resume and destroy, for an element that a host forwards
 * calls to.
 */
package com.taltanex.sportler.shared.interfaces;

public interface iLifeCycleElement
{
	void onStart();
	void onPause();
	void onResume();
	void onDestroy();
}
