/*
 * Holds the flags, counts and message of one repository's scan in volatile fields, so the scanning
 * thread writes them and other threads see the latest values without locking. Stopping is
 * cooperative: requestStop only sets a flag, and the scan calls throwOnStopRequested at its
 * checkpoints, which throws an unchecked StopRequestedException naming the repository.
 * clearStopRequest must run before a restart, or the new scan ends at its first check.
 */
package com.evbevex.fisheye.rep;

import java.util.Collections;
import java.util.Map;

/**
 * The state of one repository's scanning.
 */
public class RepositoryStatus {
    private final String name;

    public RepositoryStatus(String name) {
        this.name = name;
    }

    private volatile boolean initialScanningComplete;
    private volatile boolean initialIndexingComplete;
    private volatile boolean initialCrucibleIndexingComplete;
    private volatile boolean indexingUpToDate;
    private volatile int numEmptyChangesets;
    /**
     * Starts as an empty immutable map until counts are set.
     */
    private volatile Map<ChangeSetIndexingState, Integer> changeSetCountsPerState = Collections.emptyMap();

    private volatile boolean stopRequested;
    private volatile boolean paused;
    private volatile boolean upgrading;
    private volatile String message = "";
    /**
     * Stays -1 until setTotalChangesets gives a count.
     */
    private volatile int totalChangesets = -1;

    public String getName() {
        return name;
    }

    /** Asks the scan to stop at its next check. */
    public void requestStop() {
        stopRequested = true;
    }

    /** Forgets a stop asked for, before the repository's engine is started again. */
    public void clearStopRequest() {
        stopRequested = false;
    }

    /** Ends the current scan step when a stop was asked for. */
    public void throwOnStopRequested() {
        if (stopRequested) {
            // Because the exception is unchecked, it passes up through scan methods that have no
            // throws clause until a caller catches it.
            throw new StopRequestedException(name);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void setUpgrading(boolean upgrading) {
        this.upgrading = upgrading;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The changesets the initial scan has to read, -1 when not known. */
    public int getTotalChangesets() {
        return totalChangesets;
    }

    public void setTotalChangesets(int totalChangesets) {
        this.totalChangesets = totalChangesets;
    }

    public void incrementNumEmptyChangesets() {
        numEmptyChangesets++;
    }

    /** Thrown by throwOnStopRequested. */
    public static class StopRequestedException extends RuntimeException {
        /**
         * The constructor is package-private, so only code in this package, such as
         * throwOnStopRequested, can create this exception.
         */
        StopRequestedException(String name) {
            super("Stop requested for repository " + name);
        }
    }

    public boolean isInitialScanningComplete() {
        return initialScanningComplete;
    }

    public void setInitialScanningComplete(boolean complete) {
        initialScanningComplete = complete;
    }

    public boolean isInitialIndexingComplete() {
        return initialIndexingComplete;
    }

    public void setInitialIndexingComplete(boolean complete) {
        initialIndexingComplete = complete;
    }

    public boolean isInitialCrucibleIndexingComplete() {
        return initialCrucibleIndexingComplete;
    }

    public void setInitialCrucibleIndexingComplete(boolean complete) {
        initialCrucibleIndexingComplete = complete;
    }

    public void setIndexingUpToDate(boolean upToDate) {
        indexingUpToDate = upToDate;
    }

    public int getNumEmptyChangesets() {
        return numEmptyChangesets;
    }

    public void setNumEmptyChangesets(int numEmptyChangesets) {
        this.numEmptyChangesets = numEmptyChangesets;
    }

    /**
     * Stores the given map itself, so later changes the caller makes to it show here.
     */
    public void setChangeSetCountsPerState(Map<ChangeSetIndexingState, Integer> counts) {
        changeSetCountsPerState = counts;
    }
}
