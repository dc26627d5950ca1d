// Stand-in for Firebase JobDispatcher (not served), with the Google Play scheduler as host.
// The host starts the service with ACTION_EXECUTE and the job's tag; for a scheduled tag it
// calls onStartJob with the job's parameters. jobFinished records the outcome in the log.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class JobService extends Service {

    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    public static final String EXTRA_TAG = "tag";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);
        if (tag != null && FirebaseJobDispatcher.jobs(this).contains(tag)) {
            JobParameters job = new JobParameters(tag);
            if (!onStartJob(job)) {
                jobFinished(job, false);
            }
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        // Only logs here; the library reports the outcome to the scheduler, which reschedules when
        // needsReschedule is true.
        Log.i("JobDispatcher", "job " + job.tag + " finished" + (needsReschedule ? ", to run again" : ""));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
