// Stand-in for Firebase JobDispatcher (not served), with the Google Play scheduler as host.
// The driver names the app whose jobs the host schedules.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }
}
