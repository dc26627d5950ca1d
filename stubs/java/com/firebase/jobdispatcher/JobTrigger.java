// Stand-in for Firebase JobDispatcher (not served), with the Google Play scheduler as host.
// When a trigger fires is the host's part.
package com.firebase.jobdispatcher;

public class JobTrigger {

    public static class ExecutionWindowTrigger extends JobTrigger {
    }
}
