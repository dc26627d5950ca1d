/*
 * A periodic background job that re-checks the stored key against the remote verify server and
 * signs the user out when the check fails. onStartJob runs handle on a new thread. handle reads
 * secret_key and is_authenticated from the "AUTH" preferences, calls the ping endpoint under the
 * remote-config VERIFY_URL and wraps the reply in an AuthResponse. When that response has not
 * passed, the profile is removed, the VPN is stopped, is_authenticated is cleared and MainActivity
 * is launched as a new task.
 */
package de.blinkt.openvpn.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.MyFirebaseMessagingService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AuthMonitor extends JobService {

    public static final String IS_AUTHENTICATED = "is_authenticated";
    public static final String SECRET_KEY = "secret_key";
    /**
     * Appended to the remote VERIFY_URL; the %s receives the secret key.
     */
    private static String verifyUrlTemplate = "/version2-ping?key=%s";

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handle();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // Runs even after an exception in handle; the true argument asks the dispatcher to
                // reschedule this job.
                jobFinished(params, true);
            }
        }).start();
        // Returning true tells the dispatcher that work continues on the thread until jobFinished
        // is called.
        return true;
    }


    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a run the dispatcher stops is not rescheduled.
        return false;
    }

    public void handle() throws IOException {

        String key = getSecretKey();
        // The network call is skipped when no key is stored or the flag is false. After disable(),
        // later runs do nothing until LoginActivity sets is_authenticated again.
        if (key == null || !isAuthenticated()) {
            return;
        }
        String urlTemplate = Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL) + verifyUrlTemplate;
        URL url = new URL(String.format(urlTemplate, key));
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("Connection", "close");
        urlConnection.setReadTimeout(10 * 1000);
        TrafficStats.setThreadStatsTag(0xf00d);
        int code = urlConnection.getResponseCode();
        AuthResponse authResponse;
        // Statuses above 300 are read from the error stream; status 300 and below use the normal
        // input stream.
        if (code > 300) {
            InputStream is = urlConnection.getErrorStream();
            // A status without a body has no error stream.
            if (is == null) {
                is = new ByteArrayInputStream(new byte[0]);
            }
            authResponse = new AuthResponse(code, Helper.readStream(is));
            is.close();
        } else {
            InputStream is = urlConnection.getInputStream();
            authResponse = new AuthResponse(code, Helper.readStream(is));
            is.close();
        }
        urlConnection.disconnect();
        if (!authResponse.passed) {
            MyFirebaseMessagingService.removeProfile(this);
            MyFirebaseMessagingService.stopVpn(this);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            disable();
            startActivity(intent);
        }
    }

    String getSecretKey() {
        return getSharedPreferences("AUTH", MODE_PRIVATE).getString(SECRET_KEY, null);
    }

    boolean isAuthenticated() {
        return getSharedPreferences("AUTH", MODE_PRIVATE).getBoolean(IS_AUTHENTICATED, false);
    }

    void disable() {
        SharedPreferences prefs = getSharedPreferences("AUTH", MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(IS_AUTHENTICATED, false);
        e.commit();
    }
}
