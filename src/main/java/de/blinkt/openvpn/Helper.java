/*
 * Static utilities. They copy assets into the cache directory, write strings to files, read whole
 * streams, and apply Base64 twice in each direction. They also show an alert that dismisses
 * itself, schedule a recurring Firebase JobDispatcher job served by AuthMonitor, and pick a random
 * stored stunnel server.
 */
package de.blinkt.openvpn;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import de.blinkt.openvpn.activities.AuthMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class Helper {

    public static String readStream(InputStream inputStream) {
        Scanner scanner = new Scanner(inputStream);
        StringBuilder builder = new StringBuilder();
        // Scanner.next splits on whitespace and drops it, so "a b\nc" comes back as "abc".
        while (scanner.hasNext()) {
            builder.append(scanner.next());
        }
        scanner.close();
        return builder.toString();
    }

    public static void scheduleJob(Context context, String tag) {
        // Create a new dispatcher using the Google Play driver.
        FirebaseJobDispatcher dispatcher =
                new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job myJob = createJob(dispatcher,tag);
        // Unlike schedule, mustSchedule throws when scheduling fails instead of returning a result
        // code.
        dispatcher.mustSchedule(myJob);
    }


    public static File copyFromAssets(String from, Context context) throws IOException {

        File file = context.getCacheDir();
        File out = new File(file, from);
        // An existing cache file is returned as it is, so a changed asset is not copied again
        // while the old copy remains.
        if (out.exists()) {
            return out;
        }
        // AssetManager.open throws IOException when no asset has that name.
        copy(context.getAssets().open(from), out);
        return out;
    }

    /**
     * Undoes doubleEncoder. If the second decode fails, it returns the text from the first decode.
     * If the first fails, it returns the input unchanged. Bytes become text in the platform
     * default charset.
     */
    public static String doubleDecoder(String encoded) {
        byte[] once = null;
        try {
            once = Base64.decode(encoded, Base64.DEFAULT);
            return new String(Base64.decode(once, Base64.DEFAULT));
        } catch (Throwable e) {
            Log.d("DECODE", encoded, e);
            if (once != null) {
                return new String(once);
            }
            return encoded;
        }

    }

    /**
     * Encodes twice: "hi" becomes "aGk=" plus the line break that Base64.DEFAULT appends, and that
     * text is then encoded again.
     */
    public static String doubleEncoder(String text) {
        byte[] once = null;
        try {
            once = Base64.encode(text.getBytes(), Base64.DEFAULT);
            return new String(Base64.encode(once, Base64.DEFAULT));
        } catch (Throwable e) {
            Log.d("DECODE", text, e);
            if (once != null) {
                return new String(once);
            }
            return text;
        }

    }

    public static void copy(InputStream in, File dst) throws IOException {
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; both streams are closed
                // by the finally blocks even when a read or write throws.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void writeStringToFile(String s, File file) throws IOException {
        // FileWriter truncates any existing file and uses the platform default charset.
        FileWriter out = new FileWriter(file);
        out.write(s);
        out.flush();
        out.close();
    }

    public static AlertDialog showOverlay(Context context, String message, int timeout) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(false);
        builder.setMessage(message);
        final AlertDialog alert = builder.create();
        alert.show();
        // timeout is in milliseconds. The dismissal runs on the Timer's own thread, and cancel
        // then ends that thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                alert.dismiss();
                timer.cancel();
            }
        }, timeout);
        return alert;
    }

    public static Job createJob(FirebaseJobDispatcher dispatcher,String tag) {
        // The job may run anywhere from 60 seconds to 43200 seconds after it is scheduled or last
        // ran.
        JobTrigger.ExecutionWindowTrigger myTrigger = Trigger.executionWindow(
                1*60, // lower bound in seconds: 1 min
                12*60*60); // upper bound in seconds: 12 hours

        return dispatcher.newJobBuilder()
                // persist past a device reboot
                .setLifetime(Lifetime.FOREVER)
                // the JobService that will be called
                .setService(AuthMonitor.class)
                // uniquely identifies the job
                .setTag(tag)
                // don't overwrite an existing job with the same tag
                .setReplaceCurrent(false)
                // recurring job
                .setRecurring(true)
                .setTrigger(myTrigger)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                // constraints that need to be satisfied for the job to run
                .setConstraints(
                        // run on any network
                        Constraint.ON_ANY_NETWORK
                )
                .build();
    }
    public static Server random(Context context) {
        Storage storage = new Storage(context);
        List<Server> servers =  storage.getStunnelServers();
        // As in StunnelConfigGenerator, an empty stored list makes nextInt(0) throw
        // IllegalArgumentException.
        return servers.get(new Random().nextInt(servers.size()));
    }
}
