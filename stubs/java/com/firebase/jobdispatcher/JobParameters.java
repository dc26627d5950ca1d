// Stand-in for Firebase JobDispatcher (not served), with the Google Play scheduler as host.
package com.firebase.jobdispatcher;

public class JobParameters {

    final String tag;

    JobParameters(String tag) {
        this.tag = tag;
    }
}
