/*
 * Holds the state for rendering one page: the handler whose thread owns the WebView, and counters
 * and flags that the WebView callbacks update there while ThumbnailDownloader reads them from its
 * own thread. initializeWebView must run before loading, because it installs the clients that fill
 * startCount, finishCount, progress and pageLoaded. captureThumbnail draws the current page, and
 * destroyWebView tears the view down afterwards.
 */
package jp.vellevio.thumbnailbookmark.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;

import jp.vellevio.thumbnailbookmark.util.AppConfig;

public final class ThumbnailGenerator {
    Context context;
    Handler handler;
    WebView webView;

    /**
     * startCount and finishCount count onPageStarted and onPageFinished calls; they are volatile
     * because the polling thread compares them.
     */
    volatile int startCount;
    volatile int finishCount;
    /**
     * Latest load progress, 0 to 100, reported by the WebChromeClient.
     */
    volatile int progress;

    volatile boolean pageLoaded = false;
    /**
     * Set when a navigation is taken over before the page finished; read and written only in
     * callbacks on the WebView's thread.
     */
    boolean redirected = false;

    public ThumbnailGenerator(final Context c, final Handler h) {
        context = c;
        handler = h;
    }

    public final void destroyWebView() {
        // Runs as a posted task so it reaches the WebView on its own thread, after earlier posted
        // tasks.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (webView != null) {
                    webView.stopLoading();
                    // Clearing the clients stops further callbacks from changing the counters
                    // during teardown.
                    webView.setWebChromeClient(null);
                    webView.setWebViewClient(null);

                    webView.onPause();
                    final ViewGroup parent = (ViewGroup)webView.getParent();
                    if (parent != null) {
                        parent.removeView(webView);
                    }

                    webView.destroy();
                    // Nulling the field makes a second call do nothing.
                    webView = null;
                }
            }
        });
    }

    final WebView initializeWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setAppCacheEnabled(true);
        // Prefers cached content and goes to the network only when the cache has none.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setSavePassword(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
        webView.setVerticalScrollBarEnabled(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public final void onProgressChanged(WebView view, int newProgress) {
                progress = newProgress;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public final void onPageFinished(WebView view, String url) {
                // A load that didn't follow a redirect marks the page loaded. After a redirect
                // pageLoaded stays false and redirected is cleared, so the next finished load sets
                // pageLoaded; finishCount grows on every finish.
                if (!redirected) {
                    pageLoaded = true;
                }
                if (!pageLoaded || redirected) {
                    redirected = false;
                }
                finishCount++;
            }

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new load clears pageLoaded and adds one pending start.
                pageLoaded = false;
                startCount++;
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A navigation before the page finished counts as a redirect; the URL is loaded in
                // this same view, and returning true keeps the WebView from handling it itself.
                if (!pageLoaded) {
                    redirected = true;
                }
                pageLoaded = false;
                view.loadUrl(url);
                return true;
            }
        });
        return webView;
    }

    /**
     * Draws the WebView into a bitmap as wide as the screen and 4/5 as tall, e.g. 1080 gives 1080
     * / 5 * 4 = 864. It is then scaled to 150x120 dp and encoded as PNG. Returns null on any
     * exception. Runs on the handler thread, as the WebView's other calls do.
     */
    final byte[] captureThumbnail(WebView webView) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // RGB_565 stores 16 bits per pixel with no alpha channel.
            Bitmap bm = Bitmap.createBitmap(AppConfig.getScreenWidth(context),
                    AppConfig.getScreenWidth(context) / 5 * 4, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);
            webView.draw(canvas);

            final Bitmap scaledBm = Bitmap.createScaledBitmap(bm, AppConfig.dpToPx(context, 150), AppConfig.dpToPx(context, 120), true);
            scaledBm.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The PNG bytes are already in out, so the scaled bitmap can be recycled.
            if (!scaledBm.isRecycled()) scaledBm.recycle();
        } catch (Exception e) {
            return null;
        }
        return out.toByteArray();
    }
}
