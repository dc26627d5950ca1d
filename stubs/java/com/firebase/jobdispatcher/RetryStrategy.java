// Stand-in for Firebase JobDispatcher (not served), with the Google Play scheduler as host.
package com.firebase.jobdispatcher;

public class RetryStrategy {
    /**
     * Holds no policy or backoff times, unlike the library's DEFAULT_LINEAR.
     */
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy();
}
