/*
 * Task callbacks for completion, failure with a message, and progress as process, total, step.
 */
package com.taltanex.sportler.shared.interfaces;

public interface iTaskCallback {
    void onTaskCompleted();
    void onTaskFailed(String errorMessage);

    void onTaskProgress(int process, int total, int step);
}
