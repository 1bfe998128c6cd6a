/*
 * Robolectric tests of what happens when MainActivity starts: the ongoing status-bar notification,
 * the channels made by the Application, and the Help menu path. The Help path has to leave a
 * tracker event hit, a screen-view hit and a logged event behind. Both tests call skipFirstRun
 * before the start so first-run UI stays out of the way. Tasks run inline, and the static resumed
 * flag is cleared after each test.
 */
package jp.vellevio.thumbnailbookmark.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.internal.MeasurementLog;
import com.google.android.gms.internal.dk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.TestSupport;
import jp.vellevio.thumbnailbookmark.activity.HelpActivity;
import jp.vellevio.thumbnailbookmark.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The application's start: channels, status-bar notification, welcome dialog, analytics of a screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() {
        TestSupport.runTasksInline();
    }

    @After
    public void tearDown() {
        MainActivity.resumed = false;
    }

    @Test
    public void statusBarNotificationShowsBookmarkCountOnTheAppsChannel() {
        TestSupport.skipFirstRun();
        Context context = TestSupport.context();
        // commit writes the preference synchronously, so MainActivity sees show_in_bar on when it
        // starts.
        context.getSharedPreferences("AppConf", Context.MODE_PRIVATE).edit().putBoolean("show_in_bar", true).commit();
        TestSupport.start(MainActivity.class);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        // Seven is the number of default bookmarks seeded outside Japan, the same count
        // DefaultBookmarkProvisionerTest expects for that locale.
        assertEquals("7 bookmarks", notification.extras.getString(Notification.EXTRA_TEXT));
        // The FLAG_ONGOING_EVENT bit must be set, so the notification stays until the app removes
        // it.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("channel_shortcut", notification.getChannelId());
        // AnalyticsSampleApp.onCreate made the channels.
        assertTrue(context instanceof AnalyticsSampleApp);
        assertNotNull(manager.getNotificationChannel("channel_shortcut"));
        assertNotNull(manager.getNotificationChannel("channel_bookmark"));
    }

    @Test
    public void helpFromTheMenuIsReportedAndLogged() {
        TestSupport.skipFirstRun();
        MainActivity main = TestSupport.start(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menuHelp);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The menu click only records the started intent, so HelpActivity is built from that
        // intent here for its own screen tracking to run.
        Robolectric.buildActivity(HelpActivity.class, started).setup();

        AnalyticsSampleApp app = (AnalyticsSampleApp) main.getApplication();
        Map<String, String> menuHit = new HashMap<>();
        Map<String, String> screenHit = new HashMap<>();
        // Keeps the last hit of each kind. If none is found the empty maps give null, and the
        // assertions fail.
        for (Map<String, String> hit : app.getTracker(AnalyticsSampleApp.TrackerId.APP_TRACKER).hits) {
            if ("MenuHelp".equals(hit.get("action"))) menuHit = hit;
            if ("appview".equals(hit.get("hitType"))) screenHit = hit;
        }
        assertEquals("Menu", menuHit.get("category"));
        assertEquals("HelpScreen", screenHit.get("screenName"));
        // The newest entry in the event list reached through dk.a(app).h() must be the
        // tutorial-begin event.
        List<MeasurementLog.Event> events = dk.a(app).h().events;
        assertEquals("bookmark_tutorial_begin", events.get(events.size() - 1).name);
    }
}
