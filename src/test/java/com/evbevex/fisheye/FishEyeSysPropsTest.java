/*
 * Checks that FishEyeSysProps raises a pipeline thread count of 1, read on reload, to its minimum,
 * and that the indexing thread count then equals 2.
 */
package com.evbevex.fisheye;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FishEyeSysPropsTest {

    @After
    public void clear() {
        // Clearing and reloading after each test keeps the static values from carrying this
        // setting into other tests.
        System.clearProperty(FishEyeSysProps.PIPELINE_THREAD_COUNT_PROP);
        FishEyeSysProps.reloadProperties();
    }

    @Test
    public void pipelineThreadsAreKeptWithinTheirBounds() {
        System.setProperty(FishEyeSysProps.PIPELINE_THREAD_COUNT_PROP, "1");
        FishEyeSysProps.reloadProperties();
        assertEquals(FishEyeSysProps.PIPELINE_MIN_THREADS, FishEyeSysProps.PIPELINE_THREAD_COUNT);
        assertEquals(2, FishEyeSysProps.PIPELINE_INDEXING_THREAD_COUNT);

    }
}
