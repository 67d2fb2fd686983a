package com.atlassian.plugin.webresource;

/**
 * Stand-in for the plugin framework's counter of changes to the batched web resources; without plugins the
 * batches never change.
 */
public class WebResourceBatchingStateCounter {
    public long getBatchingStateCounter() {
        return 0L;
    }
}
