/*
 * Holds app constants and a lazily built Firebase Remote Config backed by in-code defaults.
 * initialize installs the defaults and starts a single fetch. On success it activates the fetched
 * values and calls each registered RemoteConfigListener on the fetch executor's thread.
 * getRemoteConfig triggers initialize when the config is still null, and the isInitialized flag
 * keeps initialize's body from running more than once. Listeners added after the fetch has
 * completed are not called for it.
 */
package de.blinkt.openvpn;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mitavio.migration.RemoteConfigListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Configuration {


    /**
     * Null until initialize runs; read it through getRemoteConfig to get lazy setup.
     */
    public static FirebaseRemoteConfig remoteConfig;
    public static Integer PROFILE_VERSION = 33;
    public static String VERSION = "2.0";
    public static final long APP_VERSION = 1010;
    /**
     * Filled by initializeMap before it is handed to setDefaults.
     */
    private static Map<String, Object> defaultMap;
    public static String RESELLER = "vendorx";
    public static String APP_URL = "https://play.google.com/store/apps/details?id=com.example.vendorx";

    public static final String LAST_MANDATORY_VERSION = "rio_mandatory_version";
    public static String VERIFY_URL = "s3_verifyUrl";
    /**
     * Set after the first call whether or not the fetch succeeds, so initialize never retries a
     * failed fetch.
     */
    private static boolean isInitialized = false;
    public static final String SERVER_LIST = "server_list";
    public static final String PADDING_STRING = "padding_string";
    public static final String SERVER_TAG = "server_tag";
    public static final String PADDING_LENGTH = "PADDING_LENGTH";
    private static Collection<RemoteConfigListener> listeners;
    /**
     * One thread runs every fetch callback, in order and off the main thread.
     */
    private static final Executor fetchExecutor = Executors.newSingleThreadExecutor();

    static {
        defaultMap = new HashMap<>();
        // With a copy-on-write list, addListener can run while the callback loop iterates; the
        // loop sees a snapshot and throws no ConcurrentModificationException.
        listeners = new CopyOnWriteArrayList<>();
    }

    public static void initialize() {
        if (!isInitialized) {
            initializeMap();
            // Must be assigned before fetchConfig. fetchConfig goes through getRemoteConfig, which
            // would otherwise call initialize again while isInitialized is still false.
            remoteConfig = FirebaseRemoteConfig.getInstance();
            // Defaults go in before the fetch, so getters return in-code values until fetched ones
            // are activated.
            remoteConfig.setDefaults(defaultMap);
            fetchConfig(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.d("vpn", "fetching successful");
                        // Fetched values reach the getters only after activation; listeners are
                        // notified afterwards so they read the new values.
                        remoteConfig.activateFetched();
                        for (RemoteConfigListener listener : listeners) {
                            listener.onValueChange();
                        }
                    } else {
                        Log.d("vpn", "fetching failed");
                    }
                }
            });
        }
        isInitialized = true;
    }

    public static Task fetchConfig(final OnCompleteListener onCompleteListener) {

        // Cache expiration of 15*60 = 900 seconds: a fetch within that window is served from
        // cache. All calls share one single-thread executor.
        return getRemoteConfig().fetch(15 * 60).addOnCompleteListener(fetchExecutor, onCompleteListener);
    }

    public static FirebaseRemoteConfig getRemoteConfig() {
        if (remoteConfig == null) {
            initialize();
        }
        return remoteConfig;
    }

    public static void addListener(RemoteConfigListener remoteConfigListener) {

        listeners.add(remoteConfigListener);
    }


    public static void initializeMap() {

        // APP_VERSION is also the threshold that handleUpdation in MyFirebaseMessagingService
        // compares against.
        addDefaults(LAST_MANDATORY_VERSION, APP_VERSION);
        addDefaults(VERIFY_URL, "https://verify.example");
        addDefaults(PADDING_STRING, "1234567890");
        // Stored as an Integer, unlike the string defaults around it.
        addDefaults(PADDING_LENGTH, 25);
        addDefaults(SERVER_TAG,"begin");
    }

    public static void addDefaults(String key, Object value) {
        defaultMap.put(key, value);
    }
}
