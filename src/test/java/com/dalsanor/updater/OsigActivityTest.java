/*
 * Checks the signature web screen. It loads the generator page with JavaScript enabled. Its
 * WebView client lets through URLs on the generator's domain or a subdomain, whatever their letter
 * case, and blocks other hosts. Downloads the page offers are queued with the system
 * DownloadManager, and land in the app's external files dir under a name that carries the device
 * serial.
 */
package com.dalsanor.updater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OsigActivityTest {
    /**
     * Asks the WebView's client whether it overrides a URL; true means the WebView does not load
     * it. The request is a proxy whose every method returns the parsed Uri, so only its URL is
     * meaningful.
     */
    private static boolean blocked(ShadowWebView web, WebView view, String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[] { WebResourceRequest.class },
                (proxy, method, args) -> Uri.parse(url));
        return web.getWebViewClient().shouldOverrideUrlLoading(view, request);
    }

    @Test
    public void loadsTheGeneratorStaysOnOculusAndQueuesDownloads() {
        // setupActivity runs the activity through create and resume, so the page load and the
        // client setup have already happened.
        OsigActivity activity = Robolectric.setupActivity(OsigActivity.class);
        WebView view = activity.findViewById(R.id.webview_osig);
        ShadowWebView web = shadowOf(view);

        assertEquals("https://dashboard.oculus.com/tools/osig-generator/", web.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // Host matching ignores letter case. A host that only ends with the allowed name, or only
        // starts with it as its leading labels, is blocked.
        assertFalse(blocked(web, view, "https://oculus.com/x"));
        assertFalse(blocked(web, view, "https://Dashboard.Oculus.com/x"));
        assertTrue(blocked(web, view, "https://example.com/x"));
        assertTrue(blocked(web, view, "https://notoculus.com/x"));
        assertTrue(blocked(web, view, "https://oculus.com.example.com/x"));

        // A file offered by the page goes straight to DownloadManager. Its local name is the URL's
        // last path segment, then an underscore, then Build.SERIAL, in the external files dir.
        web.getDownloadListener().onDownloadStart("https://dashboard.oculus.com/files/sig.osig",
                "agent", null, "application/octet-stream", 10);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = dm.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        assertEquals(Uri.fromFile(new File(activity.getExternalFilesDir(null), "sig.osig_" + Build.SERIAL)).toString(),
                queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
    }
}
