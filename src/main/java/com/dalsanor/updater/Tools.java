/*
 * Static helpers shared by the app: preference keys and a package name, toast shortcuts, two
 * network checks, HTTPS form posting, MD5 hex hashing, URL-encoded query building and fragment
 * show/hide. TryPostSSL chains TryURL, a cast to HttpsURLConnection and PostForm, which writes the
 * form body and reads back the response text. BuildQuery produces the body that PostForm expects.
 * TryURL, PostForm, GetMD5 and EncodePostParam print the stack trace and return null on the
 * exceptions they catch, so callers must check for null. Hash combines GetMD5 with FormatBytesHex.
 */
package com.dalsanor.updater;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class Tools {
    public static final String PKG_HOME = "com.dalsanor.vividvisionhome";

    public static final String PREF_CACHEDPW = "pwHash";
    public static final String PREF_CACHEDUSER = "user";
    public static final String PREF_DOWNLOAD_ID = "downloadId";
    public static final String PREF_SAVEME = "saveMe";
    public static final String PREFS_APP = "app";

    public static final String PREF_LAST_APK = "lastApk";
    public static final String PREF_USERS = "allUsers";

    private static final String CTYPE_FORM = "application/x-www-form-urlencoded";
    private static final String ENC_UTF8 = "UTF-8";
    private static final String HASH_MD5 = "MD5";
    private static final int PORT_DNS = 53;
    private static final String IP4_DNS_GOOGLE = "8.8.8.8";

    /**
     * The toast is shown through the application context of whatever context is passed.
     */
    private static void Toast(Context context, CharSequence text, int length) {
        Toast.makeText(context.getApplicationContext(), text, length).show();
    }

    public static void QuickToast(Context context, CharSequence text) {
        Toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void LongToast(Context context, CharSequence text) {
        Toast(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Tests real reachability by opening a TCP connection, by default to IP4_DNS_GOOGLE on port
     * 53. The system properties updater.ping.host and updater.ping.port can override both. It
     * returns true only if the connect succeeds within timeoutMs, and a timeout of 0 waits without
     * limit. An unresolvable host, a refusal or a timeout all give false.
     */
    public static boolean PingDNS(int timeoutMs) {
        try {
            SocketAddress saDns = new InetSocketAddress(Inet4Address.getByName(System.getProperty("updater.ping.host", IP4_DNS_GOOGLE)),
                    Integer.getInteger("updater.ping.port", PORT_DNS));
            Socket socket = new Socket();
            socket.connect(saDns, timeoutMs);
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads only the state the system reports and does not contact any host; a network that is
     * still connecting already counts as true.
     */
    public static boolean CheckNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = cm.getActiveNetworkInfo();
        return activeNet != null && activeNet.isConnectedOrConnecting();
    }

    public static URL TryURL(String path) {
        try {
            return new URL(path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The caller supplies an unconnected connection and a query that is already URL-encoded, such
     * as one from BuildQuery.
     */
    public static String PostForm(HttpURLConnection connection, String dataQuery) {
        // Output mode and headers must be set before the connection is opened by getOutputStream
        // below.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", CTYPE_FORM);

        try {
            connection.setRequestMethod("POST");

            OutputStreamWriter output = new OutputStreamWriter(connection.getOutputStream());
            output.write(dataQuery);
            output.flush();
            output.close();

            // Forces the request to complete and the status to be read; the code itself is not
            // checked. For an error status, getInputStream throws and the method returns null.
            connection.getResponseCode();

            InputStream inputStream = connection.getInputStream();
            InputStreamReader streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            StringBuilder builder = new StringBuilder();
            String line;
            while((line = bufferedReader.readLine()) != null)
                builder.append(line + '\n');
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only the IOException from opening the connection is caught here; errors during the post are
     * handled inside PostForm.
     */
    public static String TryPostSSL(String urlPath, String dataQuery) {
        URL url = Tools.TryURL(urlPath);
        try {
            return PostForm((HttpsURLConnection)url.openConnection(), dataQuery);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static MessageDigest GetMD5() {
        try {
            return MessageDigest.getInstance(HASH_MD5);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hashes the UTF-8 bytes of data, and the 16-byte MD5 digest becomes 32 lowercase hex
     * characters.
     */
    public static String Hash(String data) {
        byte[] input = data.getBytes(StandardCharsets.UTF_8);
        byte[] hashed = GetMD5().digest(input);
        return FormatBytesHex(hashed);
    }

    private static final char[] CHAR_HEX = "0123456789ABCDEF".toCharArray();
    /**
     * Gives uppercase hex, high nibble first, so byte 0xAF becomes "AF". FormatBytesHex gives
     * lowercase, so the two outputs differ for the same bytes.
     */
    public static String BytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte into 0..255 before the nibbles are taken as
            // indexes into CHAR_HEX.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = CHAR_HEX[v >>> 4];
            hexChars[j * 2 + 1] = CHAR_HEX[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String FormatBytesHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length*2);
        Formatter formatter = new Formatter(builder);
        for (byte b : bytes) {
            // %x on a negative byte prints its unsigned value, so (byte)-1 gives "ff". The width
            // of 2 keeps a leading zero, so 0x05 gives "05".
            formatter.format("%02x", b);
        }
        return builder.toString();
    }

    /**
     * Applies form encoding, so a space becomes '+' and '&' becomes "%26": "a b&c" gives
     * "a+b%26c".
     */
    public static String EncodePostParam(String param) {
        try {
            return URLEncoder.encode(param, ENC_UTF8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keys are appended raw and only values are encoded. For example, {{"user","a b"},{"pw","x"}}
     * gives "user=a+b&pw=x". Each inner array needs at least two elements, and an empty array
     * gives "".
     */
    public static String BuildQuery(String[][] params) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < params.length; i++) {
            // Puts '&' between pairs only, never before the first pair.
            if (builder.length() > 0)
                builder.append('&');
            builder.append(params[i][0]);
            builder.append('=');
            builder.append(Tools.EncodePostParam(params[i][1]));
        }
        return builder.toString();
    }

    /**
     * Works like the array version, but pairs follow the map's iteration order, so a HashMap may
     * put them in any order.
     */
    public static String BuildQuery(Map<String,String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String,String> param : params.entrySet()) {
            if (builder.length() > 0)
                builder.append('&');
            builder.append(param.getKey());
            builder.append('=');
            builder.append(Tools.EncodePostParam(param.getValue()));
        }
        return builder.toString();
    }

    /**
     * The state check skips a show or hide that would change nothing. commit() only schedules the
     * change, so it takes effect after this method returns.
     */
    public static void ToggleFragment(FragmentManager fm, Fragment fragment, boolean toShow) {
        if (toShow) {
            if (fragment.isHidden())
                fm.beginTransaction().show(fragment).commit();
        } else {
            if (fragment.isVisible())
                fm.beginTransaction().hide(fragment).commit();
        }

    }

    /**
     * VRPlatformFragment only ever reports GearVR or Daydream, never None.
     */
    public enum VRPlatform {
        None, GearVR, Daydream,
    }

    public interface IAction {
        void Invoke();
    }
}
