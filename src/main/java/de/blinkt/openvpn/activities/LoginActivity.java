/*
 * Screen that takes a key from the user, checks it with the remote verify server and, on success,
 * stores the returned servers and schedules the background check. A click on send_key saves the
 * key in tempKey and makes sure READ_PHONE_STATE is granted, asking first or explaining first if
 * needed. It then reads the device id and starts the Connector task. Connector runs the verify and
 * use-key requests off the main thread and writes results through Storage and the "AUTH"
 * preferences. It then finishes the activity with result 200, or re-enables the button and shows
 * the error.
 */
package de.blinkt.openvpn.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.util.Strings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mitavio.helper.Utils;
import com.mitavio.widget.MitavioLoader;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class LoginActivity extends Activity implements View.OnClickListener {

    MitavioLoader mitavioLoader;
    /**
     * Request code for every READ_PHONE_STATE request, so onRequestPermissionsResult can tell
     * those apart from the request with code 1001 in onCreate.
     */
    private static final int REQUEST_PHONE_STATE = 1;
    public static final String SECRET_KEY = "secret_key";
    /**
     * Extra key holding the text that the broadcast receiver shows on failure.
     */
    public static final String AUTH_STATUS_MESSAGE = "auth_status_message";

    /**
     * Success from the "com.mitavio.newlife" broadcast finishes with result 202. Otherwise the send
     * button is re-enabled and the message is shown.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The loader is hidden whether the broadcast reports success or failure.
            mitavioLoader.hideLoading();
            String message = intent.getStringExtra(AUTH_STATUS_MESSAGE);
            boolean success = intent.getBooleanExtra("auth_success", false);
            if(success) {
                LoginActivity.this.setResult(202);
                finish();
            }else{
                Button sendKey = findViewById(R.id.send_key);
                sendKey.setEnabled(true);
                TextView serverResponse = findViewById(R.id.server_response);
                serverResponse.setText(message);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout);

        mitavioLoader = new MitavioLoader(this);
        TextView status = findViewById(R.id.server_response);
        status.setText("");
        findViewById(R.id.send_key).setOnClickListener(this);
        // Uses request code 1001, which onRequestPermissionsResult ignores, so the answer to this
        // request never starts authentication.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}, 1001);
        TextView appVersion = findViewById(R.id.tv_app_version_code);
        appVersion.setText(String.valueOf(Configuration.APP_VERSION));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mitavio.newlife");
        // The receiver is registered in onStart and unregistered in onStop, so broadcasts sent
        // while the activity is stopped are not received.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onClick(View view) {
        TextView secretKey = findViewById(R.id.secret_key);
        String key = secretKey.getText().toString();
        // An empty field does nothing. The key is saved in tempKey because the permission callback
        // has no other way to get it back.
        if (null == key || "".equals(key)) {
            return;
        }
        tempKey = key;
        checkForPhoneStatePermission(key);
    }

    private void startAuth(String key, String deviceId) {
        // The button stays disabled until onPostExecute reports a failure or the broadcast does;
        // on success the activity finishes instead.
        findViewById(R.id.send_key).setEnabled(false);
        TextView status = findViewById(R.id.server_response);
        // Shows the remote-config verify URL only after it passes through Utils.maskIPForDisplay.
        status.setText("Starting Authentication : " + Utils.maskIPForDisplay(Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL)));

        Connector connector = new Connector();
        connector.execute(key, deviceId);
    }

    private void checkForPhoneStatePermission(String key) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            startAuthWithDeviceId(key);
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                showPermissionMessage();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        REQUEST_PHONE_STATE);
            }
        }
    }

    /**
     * Only reached once READ_PHONE_STATE is granted, either from checkForPhoneStatePermission or
     * from the permission result, which is why the lint warning is suppressed.
     */
    @SuppressLint("MissingPermission")
    private void startAuthWithDeviceId(String key) {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        startAuth(key, deviceId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PHONE_STATE) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Continues with the key that onClick saved in tempKey.
                startAuthWithDeviceId(tempKey);
            } else {
                // The button stays enabled on denial, so tapping send_key again re-runs the
                // permission check.
                Toast.makeText(this, "Unable to continue without granting permission", Toast.LENGTH_SHORT).show();

            }
            return;
        }

    }

    private void showPermissionMessage() {
        new AlertDialog.Builder(this)
                .setTitle("Read phone state")
                .setMessage("This app requires the permission to read phone state to continue")
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(LoginActivity.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                REQUEST_PHONE_STATE);
                    }
                })
                .create().show();
    }

    /**
     * Key from the last send_key click, held until the READ_PHONE_STATE answer arrives; it is null
     * before any click.
     */
    private String tempKey = null;

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing, so going back never
        // sets a result for the caller.
        moveTaskToBack(true);
    }

    /**
     * Takes the key and the device id as its two parameters. Both request templates get the remote
     * base URL prepended at the start of doInBackground.
     */
    private class Connector extends AsyncTask<String, Integer, AuthResponse> {

        String verifyUrlTemplate = "/version4-verify?key=%s&device=%s";
        String updateKeyTemplate = "/version2-useKey?key=%s&device=%s";
        public static final long SECONDS_30_DAYS = 2592000;

        @Override
        protected AuthResponse doInBackground(String... strings) {

            String baseUrl = Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL);
            // This prepends to the fields themselves, which is only correct for one run; AsyncTask
            // already refuses a second execute on the same instance.
            this.verifyUrlTemplate = baseUrl + verifyUrlTemplate;
            this.updateKeyTemplate = baseUrl + updateKeyTemplate;
            SharedPreferences prefs = getSharedPreferences("AUTH", MODE_PRIVATE);
            Storage storage = new Storage(LoginActivity.this);
            String deviceId = strings[1];
            // The device id is stored before verification, so it is saved even when the key is
            // rejected.
            storage.setDeviceId(deviceId);

            // verifyAsync only logs an analytics event; it makes no request and does not affect
            // the result.
            verifyAsync(strings[0], deviceId);
            AuthResponse verify = request(String.format(verifyUrlTemplate, strings[0], deviceId));
            // A failed verify returns at once, so no server, reseller or key is stored.
            if (!verify.passed) {
                return verify;
            }

            publishProgress(1);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(AuthMonitor.IS_AUTHENTICATED, true);
            Long validity = verify.validity();
            // end_time is the current time in milliseconds plus validity(), so validity is treated
            // as a millisecond count here.
            editor.putLong("end_time", System.currentTimeMillis() + validity);

            // These Storage writes commit immediately, while is_authenticated and end_time wait in
            // editor for the result of the use-key request.
            storage.setServers("localhost:4000");
            storage.setStunnelServers(verify.getServer());
            storage.reseller(verify.getReseller());
            storage.setSecretKey(strings[0]);
            AuthResponse update = request(String.format(updateKeyTemplate, strings[0], deviceId));
            // Only a passed use-key request commits the flag and schedules AuthMonitor through
            // Helper.scheduleJob. verify is returned either way, so onPostExecute judges success
            // from the verify result alone.
            if (update.passed) {
                editor.commit();
                Helper.scheduleJob(LoginActivity.this, strings[0]);
            }

            return verify;
        }

        @Override
        protected void onPostExecute(final AuthResponse authResponse) {
            boolean passed = authResponse.passed;
            TextView status = findViewById(R.id.server_response);
            int statusCode = authResponse.getStatusCode();
            // Status 0 comes from the IOException branch of request(). The loader shows its retry
            // message.
            if (statusCode == 0) {
                mitavioLoader.showLoading(authResponse.response());
                status.setText(authResponse.response());
            }
            // Failure text is drawn in red and the button is re-enabled for another try. For
            // status 0 this sets the same message again.
            if (!passed) {
                status.setTextColor(Color.RED);
                status.setText(authResponse.response());
                findViewById(R.id.send_key).setEnabled(true);
                return;
            }
            sendAnalytics(authResponse);
            // Result 200 marks a login finished through Connector; the broadcast path finishes
            // with 202.
            setResult(200);
            finish();
        }

        private void sendAnalytics(final AuthResponse authResponse) {
            Long validity = authResponse.validity();
            // The purchase event is skipped when validity() is below 5.
            if (validity < 5) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("Reseller", "activated_" + Configuration.RESELLER);
            bundle.putString("Purchase", "activated");
            FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("ecommerce_purchase", bundle);
        }

        private void verifyAsync(String key, String deviceId) {
            Bundle bundle = new Bundle();

            bundle.putString("key", key);
            Storage storage = new Storage(LoginActivity.this);
            if (!Strings.isEmptyOrWhitespace(storage.getFcmToken())) {
                String fcmToken = storage.getFcmToken();
                // The token is split at character 70 into two event parameters, fcmToken1 and
                // fcmToken2.
                bundle.putString("fcmToken1", fcmToken.substring(0, 70));
                bundle.putString("fcmToken2", fcmToken.substring(70));
                bundle.putString("deviceId", deviceId);
                FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("ecommerce_purchase", bundle);

            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress value 1, published after a passed verify, shows the saving message.
            if (1 == values[0]) {
                TextView status = findViewById(R.id.server_response);
                status.setTextColor(Color.RED);
                status.setText("Verification passed. Saving the key...");
            }
        }

        private AuthResponse request(String url) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestProperty("Connection", "close");
                urlConnection.setConnectTimeout(10 * 1000); // timeout = 10 seconds
                urlConnection.setReadTimeout(10 * 1000);
                int statusCode;
                InputStream in;
                TrafficStats.setThreadStatsTag(0xf00d);

                statusCode = urlConnection.getResponseCode();
                // Statuses below 300 read the body stream; 300 and above read the error stream.
                if (statusCode < 300) {
                    in = urlConnection.getInputStream();
                } else {
                    in = urlConnection.getErrorStream();
                    // A status without a body has no error stream.
                    if (in == null) {
                        in = new ByteArrayInputStream(new byte[0]);
                    }
                }
                AuthResponse authResponse = new AuthResponse(statusCode, readStream(in));
                in.close();
                urlConnection.disconnect();
                return authResponse;
            } catch (IOException e) {
                // Any IO failure, timeouts included, becomes status 0 with a retry message, which
                // onPostExecute checks for.
                return new AuthResponse(0, "Please wait. Trying alternative server");
            }

        }

        /**
         * Joins all lines with no separator, so the response body loses its line breaks.
         */
        private String readStream(InputStream is) {
            Scanner s = new Scanner(is);
            StringBuilder ret = new StringBuilder();
            while (s.hasNextLine()) {
                ret.append(s.nextLine());
            }
            s.close();
            return ret.toString();
        }
    }

}
