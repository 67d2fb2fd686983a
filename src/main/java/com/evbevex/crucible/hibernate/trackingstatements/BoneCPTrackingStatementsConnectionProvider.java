package com.evbevex.crucible.hibernate.trackingstatements;

import com.jolbox.bonecp.BoneCPConfig;

/**
 * A BoneCP pool that closes the statements a connection left open when it goes back to the pool, and on
 * request logs where each such statement was opened.
 */
public class BoneCPTrackingStatementsConnectionProvider extends HibernateBonceCPConnectionProvider {
    /**
     * Read only in configurePool, so setting it affects pools configured afterwards; nothing here
     * resets it to false.
     */
    private static volatile boolean detectUnclosedStatements;

    public static void detectUnclosedStatements() {
        detectUnclosedStatements = true;
    }

    protected void configurePool(BoneCPConfig config) {
        config.setCloseOpenStatements(true);
        config.setDetectUnclosedStatements(detectUnclosedStatements);
    }
}
