/*
 * Exercises the start screen and the screens it opens: the first-run source choice and welcome,
 * menu navigation, settings that change the list and the status-bar count, help paging, search
 * with kept queries, and a refresh broadcast. launch() sets each activity up, records its
 * controller and idles, and tearDown destroys every recorded controller so no receiver outlives
 * its test. shownTitles() and row() force a layout of the RecyclerView on a 720 by 20000 surface
 * so every row is bound and can be read or clicked; MoveActivityTest uses them as well. Most tests
 * call TestSupport.skipFirstRun() so only the first-run test meets the source dialog.
 */
package jp.vellevio.thumbnailbookmark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.TestSupport;
import jp.vellevio.thumbnailbookmark.core.BookmarkUris;
import jp.vellevio.thumbnailbookmark.util.AppConfig;
import jp.vellevio.thumbnailbookmark.widget.BookmarkSourceAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start screen, its first run, its menu, its search and its refresh. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every controller started through launch(), in start order, for tearDown to destroy.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.runTasksInline();
    }

    /** Activities left alive keep their receivers in the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        // Only activities started through launch() are reached here; others must be destroyed by
        // the code that builds them.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible; idling afterwards
        // lets posted work finish before the test reads views or dialogs.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        TestSupport.idle();
        return c;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return launch(type, intent).get();
    }

    private static BookmarkListFragment list(Activity a) {
        // Both MainActivity and SearchResultsActivity put their BookmarkListFragment in
        // fragment_container, so one helper serves both.
        return (BookmarkListFragment) ((android.support.v4.app.FragmentActivity) a)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Lays the list out on a tall screen, as the next frame would, and returns its bookmark titles. */
    static List<String> shownTitles(RecyclerView view) {
        view.requestLayout();
        // A tall exact height gives every seeded bookmark room, since a RecyclerView only binds
        // rows that fit in its bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 20000);
        // Rows that left the list stay attached until their fade-out ends.
        view.getItemAnimator().endAnimations();
        List<String> titles = new ArrayList<>();
        // Rows without a title view, such as folder tiles, are left out, so only bookmark titles
        // are returned, in screen order.
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView t = view.getChildAt(i).findViewById(R.id.title);
            if (t != null) titles.add(t.getText().toString());
        }
        return titles;
    }

    /** Lays the list out and returns the row showing this folder name or bookmark title. */
    static View row(RecyclerView list, String text) {
        // Lays out first, so rows below the first screen are attached and can be found.
        shownTitles(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Folder rows match by their name view and bookmarks by their title view; the first
            // child that matches either is returned.
            for (int id : new int[]{R.id.name, R.id.title}) {
                TextView t = child.findViewById(id);
                if (t != null && text.equals(t.getText().toString())) return child;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static Menu menu(Activity a) {
        // Items come from the toolbar's menu, so performIdentifierAction reaches the same handlers
        // as a tap.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void firstRunAsksForTheSourceThenRestartsWithWelcome() {
        // Without skipFirstRun the start screen opens the source dialog, whose adapter offers
        // three choices.
        MainActivity first = start(MainActivity.class, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        BookmarkSourceAdapter adapter = (BookmarkSourceAdapter) choices.getAdapter();
        assertEquals(3, adapter.getCount());

        // A click on the first choice ends with index 2 selected and a toast naming the running
        // Android release.
        choices.performItemClick(adapter.getView(0, null, choices), 0, 0);
        assertEquals(2, adapter.selectedIndex);
        assertEquals(first.getString(R.string.browser_bookmark_unsupported, Build.VERSION.RELEASE),
                ShadowToast.getTextOfLatestToast());

        // The neutral button opens help and leaves the dialog open, so the choice can still be
        // confirmed.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(HelpActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isShowing());

        // Positive stores INTERNAL under bookmark_data_source in the AppConf preferences, finishes
        // the screen and starts it again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("INTERNAL", first.getSharedPreferences("AppConf", Context.MODE_PRIVATE)
                .getString("bookmark_data_source", null));
        assertTrue(first.isFinishing());
        Intent restart = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The restart intent is passed on, and the second screen answers it with the welcome
        // progress dialog.
        MainActivity second = start(MainActivity.class, restart);
        ProgressDialog welcome = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        // The texts come from the remote config, here its in-app defaults.
        assertEquals(second.getString(R.string.welcome_message_title), shadowOf(welcome).getTitle().toString());
        assertEquals("\n" + second.getString(R.string.welcome_message_content1) + "\n\n"
                + second.getString(R.string.welcome_message_content2),
                ((TextView) welcome.findViewById(android.R.id.message)).getText().toString());
        // CANCEL stops the welcome timer and opens the tutorial.
        welcome.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(HelpActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        // A third plain start opens no dialog, since the shown count is unchanged, so the first
        // run is over.
        int shown = ShadowDialog.getShownDialogs().size();
        start(MainActivity.class, null);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        TestSupport.skipFirstRun();
        MainActivity main = start(MainActivity.class, null);
        // The two arrays are parallel: the menu id at index i must start the screen at the same
        // index.
        int[] items = {R.id.menuSettings, R.id.menuImportExport, R.id.menuBackupRestore, R.id.menuHelp};
        Class<?>[] screens = {SettingsActivity.class, ImportExportActivity.class,
                BackupRestoreActivity.class, HelpActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu(main).performIdentifierAction(items[i], 0));
            assertEquals(screens[i].getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Rating asks first; confirming opens the store details URI for this package.
        menu(main).performIdentifierAction(R.id.menuRateOurApp, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(Uri.parse("market://details?id=jp.vellevio.thumbnailbookmark"),
                shadowOf(main).getNextStartedActivity().getData());
    }

    /** Opens Settings from the list's menu, as the user does; the list goes to the background. */
    private PreferenceActivity openSettings(ActivityController<MainActivity> main) {
        assertTrue(menu(main.get()).performIdentifierAction(R.id.menuSettings, 0));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Pausing before Settings starts and stopping after follows a real switch; back() then
        // restarts and resumes the list, which is when it shows the changed setting.
        main.pause();
        PreferenceActivity settings = start(SettingsActivity.class, intent);
        main.stop();
        return settings;
    }

    /** Back from Settings: the list comes to the front again. */
    private static void back(ActivityController<MainActivity> main, Activity settings) {
        // Settings goes first, then the list comes back; idling lets work started on resume finish
        // before the checks.
        settings.onBackPressed();
        main.restart().resume();
        TestSupport.idle();
    }

    private ActivityController<MainActivity> startMain() {
        TestSupport.skipFirstRun();
        return launch(MainActivity.class, null);
    }

    @Test
    public void viewTypeChosenInSettingsShowsOnReturn() {
        ActivityController<MainActivity> main = startMain();
        PreferenceActivity settings = openSettings(main);
        // Position 3 opens a list of view types, and entry 1 is the one that gives the grid a
        // ListSpanSizeLookup.
        settings.getListView().performItemClick(null, 3, 3);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 1, 1);
        // The choice is stored on dismiss, which ListPreference posts to the dialog's decor view;
        // that post does not run here, so the dialog is closed as the post would close it.
        choice.dismiss();
        TestSupport.idle();
        back(main, settings);

        // The chosen view type shows as the span lookup of the list's grid layout manager.
        GridLayoutManager layout = (GridLayoutManager) list(main.get()).layoutManager;
        assertTrue(layout.getSpanSizeLookup() instanceof ListSpanSizeLookup);
    }

    @Test
    public void statusBarCountFollowsTheSettingAndDeletes() {
        ActivityController<MainActivity> main = startMain();
        NotificationManager manager = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        PreferenceActivity settings = openSettings(main);
        // Position 1 turns the status-bar count on; seven seeded bookmarks make notification 1
        // read "7 bookmarks".
        settings.getListView().performItemClick(null, 1, 1);
        back(main, settings);
        assertEquals("7 bookmarks", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT));

        // Deleting one bookmark from its row menu and confirming brings the count to 6 while the
        // list stays in front.
        View amazon = row(list(main.get()).recyclerView, "Amazon");
        ((ActionMenuView) amazon.findViewById(R.id.menu)).getMenu().performIdentifierAction(R.id.menuDeleteBookmark, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("6 bookmarks", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT));

        settings = openSettings(main);
        // The same click again turns it off, and notification 1 is gone.
        settings.getListView().performItemClick(null, 1, 1);
        back(main, settings);
        assertNull(shadowOf(manager).getNotification(1));
    }

    @Test
    public void browserSourceChosenInSettingsFallsBackToInternal() {
        // Started on its own, without the start screen; position 0 is the data-source list.
        PreferenceActivity settings = start(SettingsActivity.class, null);
        settings.getListView().performItemClick(null, 0, 0);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 1 is refused here, so INTERNAL is stored and the toast names the running release.
        choice.getListView().performItemClick(null, 1, 1);
        choice.dismiss();
        TestSupport.idle();
        assertEquals("INTERNAL", settings.getSharedPreferences("AppConf", 0).getString("bookmark_data_source", null));
        assertEquals(String.format(settings.getString(R.string.browser_bookmark_unsupported), Build.VERSION.RELEASE),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpPagesCloseAtTheLast() {
        HelpActivity help = start(HelpActivity.class, null);
        ViewPager pager = help.findViewById(R.id.pager);
        // Pages 1 and 2 leave the help screen open; reaching page 3 finishes it.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        assertFalse(help.isFinishing());
        pager.setCurrentItem(3);
        assertTrue(help.isFinishing());
    }

    @Test
    public void searchShowsMatchesAndKeepsTheQuery() throws Exception {
        TestSupport.skipFirstRun();
        MainActivity main = start(MainActivity.class, null);
        MenuItem item = menu(main).findItem(R.id.menuSearch);
        // Submitting the query starts an ACTION_SEARCH intent carrying it under
        // SearchManager.QUERY, which the test then hands to the results screen itself.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("espn", true);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("espn", search.getStringExtra(SearchManager.QUERY));

        SearchResultsActivity results = start(SearchResultsActivity.class, search);
        List<String> titles = shownTitles(list(results).recyclerView);
        // Only one seeded bookmark matches "espn", whatever its case.
        assertEquals(1, titles.size());
        assertEquals("ESPN", titles.get(0));

        // SearchRecentSuggestions writes on its own thread.
        Uri suggestions = Uri.parse("content://jp.vellevio.thumbnailbookmark.provider"
                + ".BookmarkSearchRecentSuggestionsProvider/suggestions");
        // Polls up to 50 times, 100 ms apart, about five seconds, and passes as soon as the
        // suggestions provider returns the query.
        for (int i = 0; i < 50; i++) {
            try (Cursor c = results.getContentResolver().query(suggestions, null, null, null, null)) {
                if (c.moveToFirst()) {
                    assertEquals("espn", c.getString(c.getColumnIndex("query")));
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("query not kept");
    }

    @Test
    public void refreshBroadcastShowsANewBookmark() {
        TestSupport.skipFirstRun();
        MainActivity main = start(MainActivity.class, null);
        RecyclerView view = list(main).recyclerView;
        // The open folder starts empty, so any title seen later comes from the insert below.
        row(view, "Folder A").performClick();
        assertEquals(Arrays.asList(), shownTitles(view));

        ContentValues values = new ContentValues();
        values.put("title", "Local page");
        values.put("url", "http://127.0.0.1/page");
        // Puts the bookmark into the folder on screen, read from the adapter's currentFolderId.
        values.put("folder_id", list(main).adapter.currentFolderId);
        // The insert goes straight through the content resolver, so the list can only learn of it
        // from the broadcast.
        assertNotNull(main.getContentResolver().insert(BookmarkUris.BOOKMARKS_URI, values));
        // As SaveActivity sends it after an insert; a plain refresh keeps the visible count.
        AppConfig.sendRefreshWithScrollBroadcast(main);
        TestSupport.idle();
        // The list stays in the open folder.
        assertEquals(Arrays.asList("Local page"), shownTitles(view));
    }
}
