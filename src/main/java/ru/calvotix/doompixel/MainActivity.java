/*
 * Shows the bundled page in a WebView, serving the app's assets at https://appassets.androidplatform.net/,
 * and hands the page CheckpointFile's port each time a page finishes loading.
 */
package ru.calvotix.doompixel;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URLConnection;

public final class MainActivity extends Activity {

    private static final String HOST = "appassets.androidplatform.net";

    private CheckpointFile checkpoints;
    private WebView view;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        checkpoints = new CheckpointFile(this);
        view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        view.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning null for any other host lets the WebView load that request itself.
                if (!HOST.equals(request.getUrl().getHost())) return null;
                // Drops only the leading slash, so "/index.html" becomes the asset name
                // "index.html".
                String path = request.getUrl().getPath().replaceFirst("/", "");
                try {
                    // The MIME type comes from the file extension alone and can be null for an
                    // unknown one.
                    return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8", getAssets().open(path));
                } catch (IOException error) {
                    // A missing asset also returns null, so the WebView tries to fetch the URL
                    // itself.
                    return null;
                }
            }

            @Override public void onPageFinished(WebView view, String url) {
                // This runs after every finished load, whatever its host, so which loads get a
                // port is up to CheckpointFile.
                checkpoints.connect(view, HOST, url);
            }
        });
        setContentView(view);
        view.loadUrl("https://" + HOST + "/index.html");
    }

    @Override protected void onDestroy() {
        // The checkpoint file is closed while the view still exists; the view is destroyed after
        // it.
        checkpoints.close();
        view.destroy();
        super.onDestroy();
    }
}
