// Stand-in for Firebase JobDispatcher (not served), with the Google Play scheduler as host.
package com.firebase.jobdispatcher;

public class Constraint {
    public static final int ON_ANY_NETWORK = 2;
}
