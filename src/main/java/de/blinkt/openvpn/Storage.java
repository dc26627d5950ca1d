/*
 * Keeps the app's login and server state in the private "AUTH" shared preferences, plus one file
 * named stunnel_server in the app's files directory. Each setter commits its change synchronously
 * with commit(), so the value can be read as soon as the call returns. Stunnel server lists are
 * stored encoded: setStunnelServers writes the string as given, and getStunnelServers reads it
 * back through readStunnelFromFile. That method decodes the string, and getStunnelServers turns
 * the comma-separated host:port list into shuffled Server objects. The stored reseller value is
 * turned into a logo address by getResellerLogo.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class Storage {

    private static final String FCM_TOKEN = "fcm_token";
    /**
     * Format string with a single %s that takes the stored reseller value; only getResellerLogo
     * uses it.
     */
    private static final String LOGO_TEMPLATE = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/%s.jpeg?alt=media";

    private Context context;
    /**
     * This is the same "AUTH" preferences file that AuthMonitor and LoginActivity open directly,
     * so keys such as secret_key are shared with them.
     */
    private SharedPreferences preferences;

    public Storage(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("AUTH", Context.MODE_PRIVATE);
    }

    public long getMandatoryVersion() {
        // With nothing stored this returns APP_VERSION, the version LoginActivity shows.
        return preferences.getLong("appVersion", Configuration.APP_VERSION);
    }
    /**
     * Stored as a long under "appVersion", the key getMandatoryVersion reads.
     */
    public void setMandatoryVersion(long versionCode) {
        SharedPreferences.Editor e = preferences.edit();
        e.putLong("appVersion", versionCode);
        e.commit();
    }
    public void setCurrentServer(String currentServer) {
        SharedPreferences.Editor e = preferences.edit();
        e.putString("currentServer", currentServer);
        e.commit();
    }
    /**
     * Returns an empty string rather than null when nothing is stored, unlike the server, port,
     * credential and key getters below.
     */
    public String getCurrentServer() {
        return preferences.getString("currentServer", "");
    }
    public String getServer() {
        return preferences.getString("server", null);
    }
    public String getPort() {
        return preferences.getString("port", null);
    }
    public String userName() {
        return preferences.getString("userName", null);
    }
    public String password() {
        return preferences.getString("password", null);
    }
    public String profile() {
        return preferences.getString("profile", null);
    }
    public void setSecretKey(String secretKey) {
        SharedPreferences.Editor e = preferences.edit();
        e.putString("secret_key", secretKey);
        e.commit();
    }
    public String secretKey() {
        return preferences.getString("secret_key", null);
    }
    public void setFcmToken(String token) {
        SharedPreferences.Editor e = preferences.edit();
        e.putString(FCM_TOKEN, token);
        e.commit();
    }
    public String getFcmToken() {
        return preferences.getString(FCM_TOKEN, null);
    }
    public void setProfile(String profile) {
        SharedPreferences.Editor e = preferences.edit();
        e.putString("profile", profile);
        e.commit();
    }

    /**
     * A null reseller removes the key, so getResellerLogo then returns null instead of building an
     * address from an older value.
     */
    public void reseller(String reseller) {
        SharedPreferences.Editor e = preferences.edit();
        if(null == reseller){
            e.remove("reseller");

        }else{
            e.putString("reseller", reseller);
        }
        e.commit();
    }

    public String getResellerLogo() {
        String reseller = preferences.getString("reseller", null);
        if(reseller == null){
            return null;
        }else{
            // The reseller string fills the template's one %s, which names a .jpeg file under the
            // template's path.
            return String.format(LOGO_TEMPLATE, reseller);
        }
    }

    /**
     * Only the deprecated getServers reads the "servers" key; getStunnelServers reads the file
     * instead.
     */
    public void setServers(String servers) {
        SharedPreferences.Editor e = preferences.edit();
        e.putString("servers", servers);
        e.commit();
    }

    public void setDeviceId(String deviceId) {
        SharedPreferences.Editor e = preferences.edit();
        e.putString("deviceId", deviceId);
        e.commit();
    }
    /**
     * Returns an empty string when no device id has been saved yet.
     */
    public String getDeviceId() {
        return preferences.getString("deviceId", "");
    }

    /**
     * The string is written as given, still encoded; readStunnelFromFile decodes it with
     * Helper.doubleDecoder on the way back.
     */
    public void setStunnelServers(String encoded) {
        writeStunnelToFile(encoded);
    }

    public List<Server> getStunnelServers() {
        String servers = readStunnelFromFile();

        List<Server> stunnelServers = new ArrayList<>();
        // Example: a decoded "a.com:443, b.com:8443" gives two Server entries, because trim()
        // drops the space after the comma. An entry without exactly one colon, such as "a.com", is
        // skipped.
        for (String serverStr : servers.split(",")) {
            String[] splits = serverStr.trim().split(":");
            if(splits.length == 2){
                stunnelServers.add(new Server(splits[0], splits[1]));
            }
        }

        // The order is randomised on each call, so two calls can return the same servers in
        // different orders.
        Collections.shuffle(stunnelServers);
        return stunnelServers;
    }

    private void writeStunnelToFile(String data) {
        // Each write replaces the whole file, because FileOutputStream opens it without append.
        File file = new File(context.getFilesDir(), "stunnel_server");

        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (Exception e) {
            // IO failures are rethrown unchecked, so setStunnelServers and readStunnelFromFile
            // pass them on as RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * If the file is missing or blank, this falls back to the "stunnel" preference, or
     * "localhost:443" encoded like the file. That value is written back so the next read finds
     * it. Both file content and fallback go through Helper.doubleDecoder.
     */
    public String readStunnelFromFile() {
        try {
            String stunnelServers = readRawStunnel();
            if(stunnelServers == null || "".equals(stunnelServers.trim())){
                stunnelServers = preferences.getString("stunnel", Helper.doubleEncoder("localhost:443"));
                writeStunnelToFile(stunnelServers);
            }
            
           return Helper.doubleDecoder(stunnelServers);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null only when the file does not exist; an existing empty file gives an empty
     * string.
     */
    private String readRawStunnel() throws FileNotFoundException {
        File file = new File(context.getFilesDir(), "stunnel_server");

        if(!file.exists()){
            return null;
        }
        Scanner scanner = new Scanner(new FileInputStream(file));
        StringBuilder ret = new StringBuilder();
        // Lines are joined with no separator, so any line breaks in the stored value are dropped.
        while (scanner.hasNextLine()) {
            ret.append(scanner.nextLine());
        }
        scanner.close();

        return ret.toString();
    }

    /**
     * Reads the "servers" preference, which defaults to "localhost:443", and splits it on commas
     * and colons. Unlike getStunnelServers, it does not trim or filter entries, and it expects
     * each entry to hold a colon.
     */
    @Deprecated
    public List<Server> getServers() {
        String servers = preferences.getString("servers", "localhost:443");
        List<Server> returnOfValues = new ArrayList<>();
        for(String serverStr : servers.split(",")){
            String[] splits = serverStr.split(":");
            returnOfValues.add(new Server(splits[0], splits[1]));
        }
        Collections.shuffle(returnOfValues);

        return returnOfValues;
    }

}
