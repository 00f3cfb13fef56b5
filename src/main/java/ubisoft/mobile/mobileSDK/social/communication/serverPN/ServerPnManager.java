/*
 * Registers the device for push messages: it gets a cloud-messaging registration id, reports it to
 * a server by HTTP GET, and caches it in shared preferences together with the app's version code.
 * Register first reads the cache through getRegistrationId. On a miss it asks the messaging
 * service for a new id, sends it through MakeServerRegistration, and stores it with
 * setRegistrationId only if the server answered 200. A cached id is sent to the server again on
 * every call. The messaging client is created once, when first needed, and kept in a static field.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

import ubisoft.mobile.mobileSDK.Utils;

public class ServerPnManager {
    private static final String TAG = "MSDK Comm";
    /**
     * These keys live in the preferences file that getGCMPreferences returns; the version stored
     * beside the id lets getRegistrationId discard an id saved under a different build.
     */
    private static final String PROPERTY_REG_ID = "GCM_Registration_Id";
    private static final String PROPERTY_APP_VERSION = "GCM_App_Version";

    /**
     * Created on first need in Register and reused by later calls; it is never reset.
     */
    static private GoogleCloudMessaging gcm = null;

    /**
     * Returns the registration id, or null when the messaging service throws IOException. A new id
     * is returned even when the server call fails, but it is then not cached, so the next call
     * asks the messaging service again.
     */
    public static String Register(String p_senderId, String p_baseUrl, String p_productId, String p_deviceId, String p_store) {
        Utils.LogT(TAG, 0, "->Register(" + p_senderId + ", " + p_baseUrl + ", " + p_productId + ", " + p_deviceId + ", " + p_store);
        String regid = getRegistrationId(Utils.GetGameActivity());
        // Empty means either no id is cached or it was saved under another version code; see
        // getRegistrationId.
        if (regid.isEmpty()) {
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(Utils.GetGameActivity());
                }
                regid = gcm.register(p_senderId);
                if (MakeServerRegistration(regid, p_senderId, p_baseUrl, p_productId, p_deviceId, p_store)) {
                    setRegistrationId(regid);
                }
                Utils.LogT(TAG, 0, "<-Register: " + regid);
            } catch (IOException ex) {
                Utils.LogT(TAG, 4, ex.getMessage());
                Utils.LogT(TAG, 0, "<-Register: null");
                regid = null;
            }
        } else {
            // The server result is not checked on this path, and the cached id stays stored
            // whatever the server answers.
            MakeServerRegistration(regid, p_senderId, p_baseUrl, p_productId, p_deviceId, p_store);
            Utils.LogT(TAG, 0, "<-Register: " + regid);
        }
        return regid;
    }

    /**
     * Returns the cached id, or an empty string when none is stored or it was saved under another
     * version code. Example: an id saved with version 12 while the app now reports 13 gives 12 !=
     * 13, so the caller registers anew.
     */
    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Utils.LogT(TAG, 3, "Registration not found.");
            registrationId = "";
        } else {
            // The Integer.MIN_VALUE default makes an id stored without a version differ from the 0
            // used when the package lookup fails.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            // Stays 0 if the package lookup throws, so the comparison then matches only an id that
            // setRegistrationId also saved with 0.
            int currentVersion = 0;
            try {
                PackageInfo packageInfo = Utils.GetGameActivity().getPackageManager().getPackageInfo(Utils.GetGameActivity().getPackageName(), 0);
                com.buongiorno.wrapper.util.Utils.filterPackageInfo(packageInfo);
                currentVersion = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException ex) {
                Utils.LogT(TAG, 4, "Exception while getting version code !");
            }
            if (registeredVersion != currentVersion) {
                Utils.LogT(TAG, 3, "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * The context argument is ignored and the game activity is used instead; the file name is the
     * activity's simple class name, so renaming that class loses the cached id.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        return Utils.GetGameActivity().getSharedPreferences(Utils.GetGameActivity().getClass().getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Returns true only for HTTP 200. Any other status, an encoding failure or any caught
     * exception gives false, and the response body is only logged.
     */
    private static boolean MakeServerRegistration(String p_regid, String p_senderId, String p_baseUrl, String p_productId, String p_deviceId, String p_store) {
        Utils.LogT(TAG, 1, "->MakeServerRegistration(" + p_regid + ", " + p_senderId + ", " + p_baseUrl + ", ...)");

        HttpClient httpclient = new DefaultHttpClient();
        // The base URL is expected to have no query string yet, because the action follows a '?'
        // and every parameter below starts with '&'.
        String REQ = p_baseUrl + "?action=register_device";
        String Params;
        try {
            // Each value is URL-encoded as UTF-8. A null argument makes URLEncoder.encode throw
            // NullPointerException, which the catch below does not handle, so it leaves this
            // method.
            Params = "&productid=" + URLEncoder.encode(p_productId, "UTF-8") +
                    "&devicetype=google" +
                    "&deviceuid=" + URLEncoder.encode(p_deviceId, "UTF-8") +
                    "&gcm_regid=" + URLEncoder.encode(p_regid, "UTF-8") +
                    "&timezone=" + URLEncoder.encode(Utils.getTimezone(), "UTF-8") +
                    "&os_model=" + URLEncoder.encode(Build.MODEL, "UTF-8") +
                    "&os_device=" + URLEncoder.encode(Build.DEVICE, "UTF-8") +
                    "&lang=" + URLEncoder.encode(Utils.getLanguage(), "UTF-8") +
                    "&appversion=" + URLEncoder.encode(Utils.getDeviceGameVersion(), "UTF-8") +
                    "&store=" + URLEncoder.encode(p_store, "UTF-8") +
                    "&msdk_version=" + URLEncoder.encode("1.15k", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Utils.LogT(TAG, 4, "UnsupportedEncodingException: " + e.getMessage());
            Utils.LogT(TAG, 1, "<-MakeServerRegistration false");
            return false;
        }
        REQ += Params;
        Utils.LogT(TAG, 0, "requete: " + REQ);
        HttpGet getReq = new HttpGet(REQ);
        // A negative port means no proxy; a port of 0 or more sends the request through the
        // configured proxy host.
        if (Utils.getProxyPort() >= 0) {
            HttpHost httpproxy = new HttpHost(Utils.getProxyName(), Utils.getProxyPort());
            httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpproxy);
        }
        try {
            HttpResponse response = httpclient.execute(getReq);
            StatusLine statusLine = response.getStatusLine();
            // Only an exact 200 counts as success; other 2xx codes take the failure branch.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                String responseString = out.toString();
                Utils.LogT(TAG, 2, "Server answer: " + responseString);
                Utils.LogT(TAG, 1, "<-MakeServerRegistration true");
                return true;
            } else {
                // Closes the connection.
                response.getEntity().getContent().close();
                Utils.LogT(TAG, 1, "<-MakeServerRegistration false");
                return false;
            }
        } catch (ClientProtocolException e) {
            Utils.LogT(TAG, 4, "ClientProtocolException: " + e.getMessage());
            Utils.LogT(TAG, 1, "<-MakeServerRegistration false");
            return false;
        } catch (IOException e) {
            Utils.LogT(TAG, 4, "IOException: " + e.getMessage());
            Utils.LogT(TAG, 1, "<-MakeServerRegistration false");
            return false;
        } catch (Exception e) {
            Utils.LogT(TAG, 4, "Exception: " + e.getMessage());
            Utils.LogT(TAG, 1, "<-MakeServerRegistration false");
            return false;
        } finally {
            // Runs on every exit, including the returns inside the try, so the client created for
            // this call always releases its connections.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Saves the id with the current version code, or with 0 if the package lookup fails; commit
     * writes both values synchronously.
     */
    private static void setRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences(Utils.GetGameActivity());
        int appVersion = 0;
        try {
            PackageInfo packageInfo = Utils.GetGameActivity().getPackageManager().getPackageInfo(Utils.GetGameActivity().getPackageName(), 0);
            com.buongiorno.wrapper.util.Utils.filterPackageInfo(packageInfo);
            appVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Utils.LogT(TAG, 4, "Exception while getting version code !");
        }
        Utils.LogT(TAG, 0, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
}
