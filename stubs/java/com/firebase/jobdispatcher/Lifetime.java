// Stand-in for Firebase JobDispatcher (not served), with the Google Play scheduler as host.
package com.firebase.jobdispatcher;

public class Lifetime {
    public static final int FOREVER = 2;
}
