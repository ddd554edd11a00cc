// Stand-in for the maker's generic library: a progress monitor.
package com.sonymobile.cs.generic.progress;

/**
 * Told the progress of a job.
 */
public interface ProgressMonitor {

    /**
     * Begins a task.
     *
     * @param pName the task's message
     * @param pTotalWork the work units of the whole task
     * @param pCancelable true if the task can be cancelled
     */
    void beginTask(String pName, int pTotalWork, boolean pCancelable);
}
