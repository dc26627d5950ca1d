// Stand-in for Firebase JobDispatcher (not served), with the Google Play scheduler as host.
package com.firebase.jobdispatcher;

public class Trigger {

    /** Run between windowStart and windowEnd seconds from now: the host's part. */
    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        // Drops both bounds unchecked; the library keeps them and rejects an invalid window.
        return new JobTrigger.ExecutionWindowTrigger();
    }
}
