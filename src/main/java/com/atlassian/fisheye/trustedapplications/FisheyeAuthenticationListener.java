package com.atlassian.fisheye.trustedapplications;

import com.evbevex.fisheye.logging.Logs;

/**
 * Told of failed authentications of trusted applications; logs them unless muted (while a link to another
 * application is being set up, when failures are expected).
 */
public class FisheyeAuthenticationListener {
    /**
     * This is volatile so a mute or unmute from one thread is seen by the threads reporting
     * failures.
     */
    private volatile boolean muted;

    public void muteFailureLogging() {
        muted = true;
    }

    public void unmuteFailureLogging() {
        muted = false;
    }

    public void authenticationFailure(String application, String message) {
        if (!muted) {
            Logs.APP_LOG.warn("Trusted application " + application + " failed to authenticate: " + message);
        }
    }
}
