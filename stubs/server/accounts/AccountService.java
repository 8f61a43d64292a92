/*
 * Stand-in for the vendor's account service behind VividService's URLs: a small HTTPS server on
 * this machine (the address and key store that the tests' settings name) that answers the app's
 * forms from its own state and catalogue. The activation is a licence check, so apk_activate
 * always refuses; only a test's own call (addAccount) makes an account that is already activated,
 * and only a test's own call (markOsigProcessed) marks a device's osig as processed.
 */
package accounts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class AccountService {
    private static AccountService sRunning;

    /** The actions received, in order, so that a test can tell that nothing was sent. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> mAccounts = new ConcurrentHashMap<>(); // user: hash, activated
    private final Set<String> mOsigProcessed = ConcurrentHashMap.newKeySet();
    private final Properties mCatalogue = new Properties();
    private final String mBase;

    private AccountService(URI api) throws IOException, GeneralSecurityException {
        mBase = "https://" + api.getHost() + ":" + api.getPort() + "/";
        try (InputStream in = AccountService.class.getResourceAsStream("catalogue.properties")) {
            mCatalogue.load(in);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext(api.getPath(), this::handle);
        server.start();
    }

    /** Starts the service at the address of the app's updater.api setting, once. */
    public static synchronized AccountService start() throws Exception {
        if (sRunning == null) {
            sRunning = new AccountService(URI.create(System.getProperty("updater.api")));
        }
        return sRunning;
    }

    public void addAccount(String user, String hash, boolean activated) {
        mAccounts.put(user, new String[] { hash, Boolean.toString(activated) });
    }

    public void markOsigProcessed(String serial) {
        mOsigProcessed.add(serial);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        requests.add(action);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = answer(action, parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8)))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private JSONObject answer(String action, Map<String, String> f) throws JSONException {
        String user = f.getOrDefault("u", "");
        String[] account = mAccounts.get(user);
        boolean signedIn = account != null && account[0].equals(f.get("p"));
        switch (action) {
            case "apk_register":
                if (user.isEmpty() || f.getOrDefault("e", "").isEmpty() || f.getOrDefault("p", "").isEmpty()) {
                    return result(1, "E-mail, user name and password are required");
                }
                if (mAccounts.putIfAbsent(user, new String[] { f.get("p"), "false" }) != null) {
                    return result(2, "The user name " + user + " is taken");
                }
                return result(0, "Registered " + user);
            case "apk_login":
                if (!signedIn) {
                    return result(3, "Wrong user name or password");
                }
                return result(0, "Signed in").put("username", user)
                        .put("is_activated", Boolean.parseBoolean(account[1]));
            case "apk_activate":
                return result(4, "The activation code " + f.get("ac") + " is not valid");
            case "apk_vrplatform":
                if (!signedIn) {
                    return result(3, "Wrong user name or password");
                }
                String platform = f.get("vrp");
                if (!mCatalogue.containsKey(platform + ".package")) {
                    return result(5, "No home app for " + platform);
                }
                return result(0, platform)
                        .put("apk_pkgname", mCatalogue.getProperty(platform + ".package"))
                        .put("apk_version", mCatalogue.getProperty(platform + ".version"))
                        .put("apk_url", mBase + mCatalogue.getProperty(platform + ".apk"))
                        .put("osig_processed", mOsigProcessed.contains(f.get("di")));
            case "osig_check":
                return result(0, "").put("osig_processed", mOsigProcessed.contains(f.get("di")));
            default:
                return result(6, "Unknown action " + action);
        }
    }

    private static JSONObject result(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }
}
