package jp.vellevio.thumbnailbookmark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.webkit.WebView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.TestSupport;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;
import jp.vellevio.thumbnailbookmark.core.ThumbnailDownloader;
import jp.vellevio.thumbnailbookmark.core.bookmark.DefaultBookmarkRepository;
import jp.vellevio.thumbnailbookmark.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs resting on Guava and Universal Image Loader: shared URLs, word search, thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class SaveAndSearchTest {
    @Before
    public void setUp() {
        TestSupport.runTasksInline();
    }

    @After
    public void tearDown() {
        MainActivity.resumed = false;
    }

    private static SaveActivity share(String text) {
        // Only EXTRA_TEXT is set: there is no subject, folder or origin extra. The save is
        // therefore treated as coming from outside the app, which the notification assertion
        // relies on.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        SaveActivity activity = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    @Test
    public void sharedTextSavesTheUrlInIt() {
        // The link follows other words, and the query below looks for the exact url, so only the
        // link part may be stored.
        SaveActivity activity = share("see https://example.com/x");
        activity.findViewById(R.id.buttonConfirmed).performClick();

        Cursor cursor = activity.getContentResolver().query(BookmarkUris.BOOKMARKS_URI, null, "url = ?",
                new String[]{"https://example.com/x"}, null);
        // Exactly one row shows that one confirm click stores the bookmark once.
        assertEquals(1, cursor.getCount());
        cursor.close();
        assertTrue(activity.isFinishing());
        // A share from another app is announced on the bookmark channel, which the app made.
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("channel_bookmark", shadowOf(manager).getNotification(0).getChannelId());
        assertNotNull(manager.getNotificationChannel("channel_bookmark"));
    }

    @Test
    public void sharedTextWithoutLinkIsRefused() {
        SaveActivity activity = share("no link here");
        // For this input the toast wraps the whole shared text in InvalidURL[...]. The activity
        // finishes even though nothing is saved.
        assertEquals("InvalidURL[no link here]", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchMatchesEveryWordInTitleOrUrl() {
        DefaultBookmarkRepository repository = new DefaultBookmarkRepository(TestSupport.context());
        // The first bookmark has both words in its title. The second has alpha in its title and
        // beta only in its url. The third has beta nowhere. The query has leading, doubled and
        // trailing spaces, so blanks must not become empty search words; the expected matches are
        // the first two.
        repository.create("Alpha beta page", "http://one.test/");
        repository.create("Alpha news", "http://beta.test/");
        repository.create("Alpha only", "http://gamma.test/");
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " alpha  beta ");
        ActivityController<SearchResultsActivity> controller = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup();
        // turning the device shows the one list again, not a second one beside it
        SearchResultsActivity activity = controller.recreate().get();
        TestSupport.idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        BookmarkListFragment fragment = (BookmarkListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        List<String> titles = new ArrayList<>();
        for (int position = 0; position < fragment.adapter.getItemCount(); position++) {
            int id = fragment.adapter.getBookmarkId(position);
            // Positions whose id is -1 have no bookmark row and are skipped.
            if (id != -1) {
                Cursor cursor = activity.getContentResolver().query(BookmarkUris.BOOKMARKS_URI, null,
                        "_id = " + id, null, null);
                cursor.moveToFirst();
                titles.add(cursor.getString(cursor.getColumnIndex("title")));
                cursor.close();
            }
        }
        // The result order is not under test, so the titles are sorted before comparing.
        Collections.sort(titles);
        assertEquals("[Alpha beta page, Alpha news]", titles.toString());
    }

    /** Waits for a Runnable of ThumbnailDownloader on the main thread's queue. */
    private static Runnable postedByThumbnailDownloader() throws InterruptedException {
        // Polls up to 300 times with 50 ms sleeps, which is about 15 seconds, and returns null if
        // nothing turns up. Each pass walks the queue's private mMessages list through the next
        // links while locked on the queue, so the list cannot change mid-walk. A message matches
        // when its callback's class is declared inside ThumbnailDownloader. The message is only
        // inspected, never removed, so idling still runs it.
        Message posted = null;
        for (int i = 0; i < 300 && posted == null; i++) {
            Thread.sleep(50);
            MessageQueue queue = Looper.getMainLooper().getQueue();
            synchronized (queue) {
                Message m = ReflectionHelpers.getField(queue, "mMessages");
                for (; m != null && posted == null; m = ReflectionHelpers.getField(m, "next")) {
                    if (m.getCallback() != null
                            && m.getCallback().getClass().getEnclosingClass() == ThumbnailDownloader.class) {
                        posted = m;
                    }
                }
            }
        }
        return posted == null ? null : posted.getCallback();
    }

    @Test
    public void thumbnailIsRenderedAndDrawnOnTheHandlersThread() throws Exception {
        // Destroys any loader left from an earlier test, so initImageLoader sets it up again with
        // the app's configuration.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        AppConfig.initImageLoader(TestSupport.context());
        MainActivity.resumed = true;
        // A one-slot array lets the anonymous listener hand the bitmap back to the test thread.
        final Bitmap[] loaded = new Bitmap[1];
        // The page callbacks are fired by hand below, so the test never depends on anything
        // answering at that address.
        ImageLoader.getInstance().loadImage("thumbnail://http://127.0.0.1:1/page", new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                loaded[0] = bitmap;
            }
        });

        // ThumbnailDownloader posts the WebView work to the Handler given as the loader's extra.
        Runnable render = postedByThumbnailDownloader();
        assertNotNull(render);
        // Runs the posted render Runnable on the main looper; only after that is the holder's
        // webView read.
        TestSupport.idle();
        WebView webView = ReflectionHelpers.getField(ReflectionHelpers.getField(render, "holder"), "webView");
        // Fires page started, page finished and then 100 percent progress in that order, as a real
        // load would report them.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://127.0.0.1:1/page", null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1:1/page");
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        // the rendered page is drawn there too, not on the loader's thread
        assertNotNull(postedByThumbnailDownloader());
        // Waits up to 100 rounds of 50 ms, idling the main looper each time so the draw Runnable
        // and the loader's completion callback can run there.
        for (int i = 0; i < 100 && loaded[0] == null; i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        assertNotNull(loaded[0]);
        MainActivity.resumed = false;
    }
}
