/*
 * Sets up the start screen. It counts the run, provisions default bookmarks and folders for the
 * internal source, and then shows the list fragment. The view type used for the fragment is kept
 * in viewType and compared with the saved preference on every resume, so a change made in another
 * screen rebuilds the list when this one returns. Three local broadcasts act on whichever fragment
 * is current. Receivers are registered in onCreate and removed in onDestroy, so they live exactly
 * as long as the activity. The static resumed flag is raised in onResume and lowered in onPause.
 */
package jp.vellevio.thumbnailbookmark.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsReporter;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes.Action;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes.Category;
import jp.vellevio.thumbnailbookmark.bookmark.DefaultBookmarkProvisioner;
import jp.vellevio.thumbnailbookmark.core.BookmarkFileIo;
import jp.vellevio.thumbnailbookmark.dialog.DialogHelper;
import jp.vellevio.thumbnailbookmark.dialog.ExecuteTaskClickListener;
import jp.vellevio.thumbnailbookmark.dialog.HelpShowListener;
import jp.vellevio.thumbnailbookmark.dialog.OpenGoogleClickListener;
import jp.vellevio.thumbnailbookmark.util.AppConfig;
import jp.vellevio.thumbnailbookmark.util.ConfigFetchListener;
import jp.vellevio.thumbnailbookmark.util.SourceChoiceListener;
import jp.vellevio.thumbnailbookmark.util.SourceOkListener;
import jp.vellevio.thumbnailbookmark.widget.BookmarkSourceAdapter;

/**
 * The start screen: a toolbar, one BookmarkListFragment in the saved view type and the add button
 * that the fragment looks up. It answers the refresh, reset-scroll and restart broadcasts.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * True while this app's list screens are in front; ThumbnailDownloader renders only then.
     */
    public static boolean resumed = false;
    /**
     * Set by DialogHelper.openUrl when a page was opened in the browser.
     */
    public static boolean returnedFromBrowser = false;

    /**
     * The fragment now in R.id.fragment_container. showList replaces it, and the receivers always
     * act on the latest instance.
     */
    private BookmarkListFragment listFragment;
    /**
     * The view type the shown fragment was built with. onResume compares it to the stored
     * preference to decide whether to rebuild.
     */
    private String viewType;
    /**
     * Kept so that onDestroy unregisters from the same manager instance the receivers were
     * registered on.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        SharedPreferences prefs = getSharedPreferences("AppConf", MODE_PRIVATE);
        // A launch, not a rotation, counts as a run.
        if (savedInstanceState == null) {
            // The stored value is getRunCount plus one. commit writes synchronously, so the new
            // count is on disk before the dialogs below are shown.
            prefs.edit().putInt("run_count", DialogHelper.getRunCount(this) + 1).commit();
        }

        // The default bookmarks and folders are made once, before the list loads.
        if (AppConfig.isInternalSource(this)) {
            DefaultBookmarkProvisioner provisioner = new DefaultBookmarkProvisioner(this);
            // Each kind has its own flag, so bookmarks and folders are provisioned independently:
            // either one can run on a launch without the other.
            if (!prefs.getBoolean("provisioned_db_flag", false)) {
                provisioner.provisionBookmarks(Locale.getDefault());
            }
            if (!prefs.getBoolean("provisioned_folder_db_flag", false)) {
                provisioner.provisionFolders(Locale.getDefault());
            }
        }

        // replace is used, so after a rotation any restored fragment is swapped for a fresh one in
        // the current view type.
        showList();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The action strings must match what senders broadcast through LocalBroadcastManager; only
        // broadcasts sent inside this process reach these receivers.
        broadcastManager.registerReceiver(refreshReceiver, new IntentFilter("jp.vellevio.thumbnailbookmark.REFRESH_REQUIRED"));
        broadcastManager.registerReceiver(scrollReceiver, new IntentFilter("jp.vellevio.thumbnailbookmark.RESET_SCROLL_POS"));
        broadcastManager.registerReceiver(restartReceiver, new IntentFilter("jp.vellevio.thumbnailbookmark.RESTART_REQUIRED"));

        com.google.firebase.b.a_2 remoteConfig = com.google.firebase.b.a_2.a();
        // Three defaults come from string resources and guide_message_enabled defaults to true.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("welcome_message_title", getString(R.string.welcome_message_title));
        defaults.put("welcome_message_content1", getString(R.string.welcome_message_content1));
        defaults.put("welcome_message_content2", getString(R.string.welcome_message_content2));
        defaults.put("guide_message_enabled", true);
        // The defaults map is passed to remoteConfig.a before c() is called, and the task that c()
        // returns completes into a ConfigFetchListener holding the same remoteConfig.
        remoteConfig.a(defaults);
        remoteConfig.c().addOnCompleteListener(new ConfigFetchListener(remoteConfig));

        // A first run shows the source picker instead of the welcome dialog. Otherwise the welcome
        // dialog appears only on a fresh launch whose intent carries the extra, such as the one
        // restartReceiver starts.
        if (AppConfig.isFirstRun(this)) {
            showDataSourceDialog();
        } else if (savedInstanceState == null && getIntent().getBooleanExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_LAUNCH_WITH_WELCOME", false)) {
            DialogHelper.showWelcomeDialog(this);
        }

        // Shown on each launch while needsLegacyPicker returns true and migrated_flag is still
        // false. OK runs ExecuteTaskClickListener and CANCEL runs OpenGoogleClickListener.
        if (BookmarkFileIo.needsLegacyPicker(this) && !prefs.getBoolean("migrated_flag", false)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.migrate_title)
                    .setMessage(R.string.migrate_message)
                    .setPositiveButton("OK", new ExecuteTaskClickListener(this))
                    .setNegativeButton("CANCEL", new OpenGoogleClickListener(this))
                    .create().show();
        }
        // Sent on every onCreate, rotations included.
        AnalyticsReporter.sendEvent(this, Category.Launch, Action.LaunchByNormal);
    }

    /** Shows the root list in the saved view type. */
    private void showList() {
        // GridView is used when no view type has been saved.
        viewType = getSharedPreferences("AppConf", MODE_PRIVATE).getString("APP_CONF_VIEWTYPE", "GridView");
        // Every argument except viewType is fixed, so each rebuild produces the same root list.
        listFragment = BookmarkListFragment.newInstance(viewType, 0, "Main", true, false, true, true, null);
        // replace drops the previous fragment, which keeps listFragment and the container in step.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, listFragment).commit();
    }

    /** Posts the status-bar count while "show in bar" is on, and takes it away when it is off. */
    private void updateNotification() {
        // Called from onResume and from refreshReceiver, so the notification follows both a
        // settings change and each refresh.
        if (getSharedPreferences("AppConf", MODE_PRIVATE).getBoolean("show_in_bar", false)) {
            AppConfig.showNotification(this);
        } else {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
        }
    }

    /**
     * Shows the non-cancelable source picker. pendingDataSource, adapter.selectedIndex and the
     * checked item are all set to 2, so all three agree before any click.
     */
    private void showDataSourceDialog() {
        // As in SettingsActivity, a browser source can be chosen only below Android 6.
        AppConfig.browserSourcesSupported = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        BookmarkSourceAdapter adapter = new BookmarkSourceAdapter(this);
        AppConfig.pendingDataSource = 2;
        adapter.selectedIndex = 2;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.bookmark_source_title)
                .setSingleChoiceItems(adapter, 2, new SourceChoiceListener(this, adapter))
                .setPositiveButton("OK", new SourceOkListener(this))
                .setNeutralButton(R.string.help, null)
                .setCancelable(false)
                .create();
        // The neutral button has a null click listener. HelpShowListener is attached as the show
        // listener and so receives the dialog only once it is on screen.
        dialog.setOnShowListener(new HelpShowListener(this));
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume and cleared in onPause before super.onPause, so the flag is
        // true only between those two calls.
        resumed = true;
        // The flag is cleared as it is read, so one trip to the browser sends a single
        // LaunchByComeBackFromBrowser event.
        if (returnedFromBrowser) {
            returnedFromBrowser = false;
            AnalyticsReporter.sendEvent(this, Category.Launch, Action.LaunchByComeBackFromBrowser);
        }
        // A view type chosen in settings shows when the list comes back.
        if (!viewType.equals(getSharedPreferences("AppConf", MODE_PRIVATE).getString("APP_CONF_VIEWTYPE", "GridView"))) {
            showList();
        }
        updateNotification();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // All three receivers were registered on this same broadcastManager in onCreate, and each
        // must be removed here.
        broadcastManager.unregisterReceiver(refreshReceiver);
        broadcastManager.unregisterReceiver(scrollReceiver);
        broadcastManager.unregisterReceiver(restartReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menuSearch).getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search view is configured with SearchResultsActivity's searchable info.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchResultsActivity.class)));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting starts SearchResultsActivity directly with ACTION_SEARCH and the
                // query. Returning true tells SearchView the submit was handled.
                Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the view's default handling; the list is not
                // filtered as the user types.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Action action;
        // Every handled item sends exactly one Menu event after its action runs. Unhandled items
        // go to the superclass and send none.
        switch (item.getItemId()) {
            case R.id.menuSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                action = Action.MenuSettings;
                break;
            case R.id.menuImportExport:
                startActivity(new Intent(this, ImportExportActivity.class));
                action = Action.MenuImportExport;
                break;
            case R.id.menuBackupRestore:
                startActivity(new Intent(this, BackupRestoreActivity.class));
                action = Action.MenuBackupRestore;
                break;
            case R.id.menuHelp:
                DialogHelper.openHelp(this);
                action = Action.MenuHelp;
                break;
            case R.id.menuRateOurApp:
                DialogHelper.showRateDialog(this);
                action = Action.MenuRateOurApp;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        AnalyticsReporter.sendEvent(this, Category.Menu, action);
        return true;
    }

    /**
     * Reloads the list in the open folder; with EXTRA_INIT_SCROLL_POS from its first page, which
     * also scrolls back to the top. A shown status-bar count is brought up to date.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotification();
            // When adapter.menuHandler is null, only the notification is updated; action mode is
            // not ended and nothing is reloaded.
            if (listFragment.adapter.menuHandler == null) return;
            listFragment.finishActionMode();
            listFragment.adapter.reload(intent.getBooleanExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_INIT_SCROLL_POS", false));
        }
    };

    private final BroadcastReceiver scrollReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With a null recyclerView the broadcast does nothing.
            if (listFragment.recyclerView != null) {
                listFragment.recyclerView.scrollToPosition(0);
            }
        }
    };

    private final BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The welcome extra is copied from the broadcast to the launch intent and defaults to
            // false. finish runs before startActivity, and the new instance's onCreate shows the
            // welcome dialog when the extra is true and this is not a first run.
            Intent restart = new Intent(MainActivity.this, MainActivity.class);
            restart.putExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_LAUNCH_WITH_WELCOME",
                    intent.getBooleanExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_LAUNCH_WITH_WELCOME", false));
            finish();
            startActivity(restart);
        }
    };
}
