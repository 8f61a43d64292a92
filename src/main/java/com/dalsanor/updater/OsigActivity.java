/*
 * Opens a fixed web page in a JavaScript-enabled WebView, keeps navigation within the
 * DOMAIN_OCULUS hosts, and sends page downloads to the system DownloadManager. Each download is
 * saved in the app's external files directory under the URL's last path segment, followed by an
 * underscore and the device serial.
 */
package com.dalsanor.updater;

import android.app.Activity;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OsigActivity extends Activity
{
    private static final String URL_OSIG = "https://dashboard.oculus.com/tools/osig-generator/";
    private static final String DOMAIN_OCULUS = "oculus.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_osig);

        WebView web = findViewById(R.id.webview_osig);

        web.setWebViewClient(new OsigWebClient());
        web.getSettings().setJavaScriptEnabled(true);
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri src = Uri.parse(url);
                String fileName = src.getLastPathSegment() + "_" + Build.SERIAL;
                Uri dest = Uri.fromFile(getExternalFilesDir(null))
                        .buildUpon().appendPath(fileName).build();
                DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                DownloadManager.Request req = new DownloadManager.Request(src);
                req.setDestinationUri(dest);
                mgr.enqueue(req);
            }
        });
        web.loadUrl(URL_OSIG);
    }

    class OsigWebClient extends WebViewClient
    {
        /**
         * Returning true cancels the WebView's own load, and nothing else opens the URL, so
         * navigation to another host simply stops.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Stop if not on the oculus domain.
            return !isOculusHost(request.getUrl().getHost());
        }

        /**
         * Matches the domain itself or any subdomain, ignoring case. The leading dot in the suffix
         * means a host that only ends in the same letters, with no dot before them, is rejected; a
         * null host is also rejected.
         */
        private boolean isOculusHost(String host) {
            if (host == null) {
                return false;
            }
            String h = host.toLowerCase(java.util.Locale.ROOT);
            return h.equals(DOMAIN_OCULUS) || h.endsWith("." + DOMAIN_OCULUS);
        }
    }
}
