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
    private volatile Map<ChangeSetIndexingState, Integer> changeSetCountsPerState = Collections.emptyMap();

    public String getName() {
        return name;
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

    public void setInitialCrucibleIndexingComplete(boolean complete) {
        initialCrucibleIndexingComplete = complete;
    }

    public boolean isIndexingUpToDate() {
        return indexingUpToDate;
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

    public Map<ChangeSetIndexingState, Integer> getChangeSetCountsPerState() {
        return changeSetCountsPerState;
    }

    public void setChangeSetCountsPerState(Map<ChangeSetIndexingState, Integer> counts) {
        changeSetCountsPerState = counts;
    }
}
