// Stand-in for Firebase JobDispatcher (not served), with the Google Play scheduler as host.
// Keeps the scheduled jobs by tag in the app's preferences, so they outlive the process; when to
// run them is the host's part: it starts the job's JobService with the tag.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.SharedPreferences;

public class FirebaseJobDispatcher {

    static final String JOBS = "firebase_jobdispatcher";

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** With replace-current false, a job already scheduled under the tag is kept. */
    public void mustSchedule(Job job) {
        SharedPreferences jobs = jobs(context);
        if (!job.replaceCurrent && jobs.contains(job.tag)) {
            return;
        }
        // Records only the tag and the service name and never fails, unlike the library, whose
        // mustSchedule throws ScheduleFailedException when scheduling fails.
        jobs.edit().putString(job.tag, job.service.getName()).commit();
    }

    static SharedPreferences jobs(Context context) {
        return context.getSharedPreferences(JOBS, Context.MODE_PRIVATE);
    }
}
