// Stand-in for the plugin framework's counter of changes to the batched web resources; without plugins the batches
// never change.
package com.atlassian.plugin.webresource;

public class WebResourceBatchingStateCounter {
    public long getBatchingStateCounter() {
        return 0L;
    }
}
