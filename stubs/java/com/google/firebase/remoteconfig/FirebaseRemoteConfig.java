// Stand-in for Firebase Remote Config, a Google cloud service (firebase-config is not served).
// Fetched values come from the local properties file that the system property
// "remoteconfig.file" names; with none, a fetch fails and the defaults stay.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    public static final String SETTINGS_FILE = "remoteconfig.file";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private Properties fetched;
    private Properties active = new Properties();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized void setDefaults(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /** Reads the settings file, as the service would answer; the cache window is the service's. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        String path = System.getProperty(SETTINGS_FILE);
        if (path == null) {
            result.setException(new IOException("no remote config file set in " + SETTINGS_FILE));
            return result.getTask();
        }
        Properties values = new Properties();
        // Reads the file on the calling thread, so the returned task is already complete and the
        // stored values are set; the library fetches asynchronously and completes the task later.
        try (Reader reader = new FileReader(path)) {
            values.load(reader);
        } catch (IOException e) {
            result.setException(e);
            return result.getTask();
        }
        synchronized (this) {
            fetched = values;
        }
        result.setResult(null);
        return result.getTask();
    }

    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String value = active.getProperty(key);
        if (value != null) {
            return value;
        }
        value = defaults.get(key);
        return value == null ? "" : value;
    }
}
