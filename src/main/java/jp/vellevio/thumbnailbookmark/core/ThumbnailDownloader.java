package jp.vellevio.thumbnailbookmark.core;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import jp.vellevio.thumbnailbookmark.activity.MainActivity;
import jp.vellevio.thumbnailbookmark.util.AppConfig;

public final class ThumbnailDownloader extends BaseImageDownloader {
    /**
     * Raises the polling limit from 14 to 24 loops of 500 ms, which is about 7 s against 12 s of
     * waiting.
     */
    public static boolean longWait = false;

    public ThumbnailDownloader(Context context) {
        super(context);
    }

    private static InputStream emptyStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    protected final InputStream getStreamFromOtherSource(String url, final Object extra) throws IOException {
        if (url.startsWith("thumbnail://")) {
            final String pageUrl = url.substring(12);

            if (!MainActivity.resumed) return emptyStream();

            // extra must be a Handler; the WebView is created, loaded, captured and destroyed only
            // in tasks posted to it.
            final ThumbnailGenerator generator = new ThumbnailGenerator(context, (Handler)extra);
            try {

                generator.handler.post(new Runnable() {
                    final ThumbnailGenerator holder = generator;

                    @Override
                    public final void run() {
                        final WebView webView = new WebView(holder.context);
                        holder.webView = webView;
                        // Laying out at screen size gives the page dimensions before anything is
                        // drawn.
                        webView.layout(0, 0, AppConfig.getScreenWidth(holder.context), AppConfig.getScreenHeight(holder.context));
                        holder.webView = holder.initializeWebView(webView);
                        holder.webView.loadUrl(pageUrl);
                    }
                });

                // Poll for a bounded time until the page has rendered.
                final int maxWaitLoops = longWait ? 24 : 14;
                for (int loops = 0; loops < maxWaitLoops; loops++) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {}

                    // Rendered means the last load finished, no started load is still pending
                    // (startCount <= finishCount) and progress reached 75.
                    final boolean isRendered =
                            generator.pageLoaded && generator.startCount <= generator.finishCount && generator.progress >= 75;
                    if (isRendered || !MainActivity.resumed) break;
                }

                // Captures only when progress is above 75, on the handler thread, and waits for it.
                // Otherwise, or when the capture fails, an empty stream is returned.
                if (generator.progress > 75) {
                    // One-element array so the posted task can hand its result back to this
                    // thread.
                    final byte[][] thumbBytes = new byte[1][];
                    final CountDownLatch captured = new CountDownLatch(1);
                    generator.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            thumbBytes[0] = generator.captureThumbnail(generator.webView);
                            captured.countDown();
                        }
                    });
                    try {
                        // Blocks until the capture task has run on the handler thread.
                        captured.await();
                    } catch (InterruptedException ignored) {}
                    if (thumbBytes[0] != null) return new ByteArrayInputStream(thumbBytes[0]);
                }
            } finally {
                // Posted after any capture task, so the handler's queue order destroys the WebView
                // only once the capture is done.
                generator.destroyWebView();
            }

            return emptyStream();
        }
        return super.getStreamFromOtherSource(url, extra);
    }
}
