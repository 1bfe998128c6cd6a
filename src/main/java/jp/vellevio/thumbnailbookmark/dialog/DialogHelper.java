/*
 * Static helpers used by the dialogs and activities: a timed welcome dialog, starting SaveActivity
 * for a new bookmark, opening URLs, the market page and the help screen, a rate prompt, and
 * reading the stored run count. Several helpers cast the given Context to Activity, so they must
 * be called with an Activity. The welcome dialog takes its text and the guide flag from remote
 * config, while the rate prompt and getRunCount use the "AppConf" shared preferences.
 */
package jp.vellevio.thumbnailbookmark.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.common.base.Strings;

import java.util.Timer;
import java.util.TimerTask;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.activity.BrowserActivity;
import jp.vellevio.thumbnailbookmark.activity.HelpActivity;
import jp.vellevio.thumbnailbookmark.activity.MainActivity;
import jp.vellevio.thumbnailbookmark.activity.SaveActivity;
import jp.vellevio.thumbnailbookmark.util.AppConfig;
import jp.vellevio.thumbnailbookmark.util.BookmarkConstants;

/**
 *
 * Common methods for showing dialogs
 */
public final class DialogHelper {

    public static void showWelcomeDialog(Context context) {
        com.google.firebase.b.a_2 remoteConfig = com.google.firebase.b.a_2.a();
        String dialogTitle = remoteConfig.a("welcome_message_title", "configns:firebase");
        String dialogContent1 = remoteConfig.a("welcome_message_content1", "configns:firebase");
        String dialogContent2 = remoteConfig.a("welcome_message_content2", "configns:firebase");
        // Together with internalSrc and the API level, this flag decides whether the help screen
        // follows the welcome dialog.
        final boolean guideEnabled = remoteConfig.b("guide_message_enabled", "configns:firebase");
        final boolean internalSrc = AppConfig.isInternalSource(context);

        final Timer timer = new Timer();
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(dialogTitle);
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.setMessage("\n" + dialogContent1 + "\n\n" + dialogContent2);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the dialog ends only through its CANCEL button or through the timer.
        dialog.setCancelable(false);
        dialog.setMax(100);
        dialog.setProgress(0);
        dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "CANCEL",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        timer.cancel();
                        // CANCEL closes the dialog and stops the timer, then checks the same
                        // condition as the timer path, so help can follow either way. It opens
                        // only with the guide flag, an internal source and Android M or later.
                        if (guideEnabled && internalSrc &&
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            openHelpForResult(context);
                        }
                    }
                });
        dialog.show();
        // advances the progress every second and closes the dialog after 15 ticks
        timer.schedule(new TimerTask() {
            // Counts runs of this task; it is read and written only on the timer's thread.
            private int ticks = 0;
            @Override
            public void run() {
                ticks += 1;
                // The first run comes at once (delay 0), so progress goes 6, 12 and so on up to 90
                // on the fifteenth run, about 14 seconds after the dialog appears.
                dialog.setProgress(ticks * 6);
                if (ticks >= 15) {
                    dialog.dismiss();
                    timer.cancel();
                    // Posted to the main looper so that the help activity is started from the main
                    // thread rather than from the timer thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (guideEnabled && internalSrc &&
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                openHelpForResult(context);
                            }
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * startSaveActivity
     *
     * This method creates intent of "SaveActivity" class and starts the activity.
     * It's used in adding bookmark.
     */
    public static void startSaveActivity(Context context, String title, String url, int currentFolderId) {
        Intent i = new Intent(context, SaveActivity.class);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, title);
        i.putExtra(Intent.EXTRA_TEXT, url);
        i.putExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_CURRENT_FOLDER_ID", currentFolderId);
        i.putExtra("jp.vellevio.thumbnailbookmark.intent.extra.BOOKMARK_ROUTE", BookmarkConstants.BookmarkOrigin.BOOKMARK_FROM_APP);
        // Requires an Activity context; the result returns under the same request code that
        // BrowserActivity uses for added bookmarks.
        Activity activity = (Activity) context;
        activity.startActivityForResult(i, BrowserActivity.RC_RETURN_ON_BOOKMARK_ADD);
    }

    /**
     * The bookmark_add dialog filled with the page's title and URL; its OK saves through
     * SaveActivity into folderId, as ENTER_URL_MANUALLY does.
     */
    public static void showAddBookmarkDialog(Context context, String title, String url, int folderId) {
        LinearLayout addView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.bookmark_add, null);
        EditText titleView = (EditText) addView.findViewById(R.id.bookmark_title);
        EditText urlView = (EditText) addView.findViewById(R.id.bookmark_url);
        titleView.setText(title);
        urlView.setText(url);
        new AlertDialog.Builder(context)
                .setView(addView)
                .setPositiveButton("OK", new BookmarkAddClickListener(titleView, urlView, context, folderId))
                .setNegativeButton("CANCEL", null)
                .create()
                .show();
    }

    /**
     * Returns true only after startActivity succeeded. When url is null or empty, or when any
     * exception is thrown in the block, nothing is opened and it returns false.
     */
    public static boolean openUrl(Context context, String url) {
        if (!Strings.isNullOrEmpty(url)) {
            try {
                Uri u = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, u);
                // EXTRA_APPLICATION_ID tells the browser which app sent the link, and
                // EXTRA_CREATE_NEW_TAB set to false asks it not to open a new tab for it.
                i.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                i.putExtra(Browser.EXTRA_CREATE_NEW_TAB, false);
                context.startActivity(i);
                ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                MainActivity.returnedFromBrowser = true;
                return true; // success
            } catch (Exception e) {
            }
        }
        return false; // failure
    }

    /**
     * This method returns run_count.
     */
    public static int getRunCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
        // Returns 0 when run_count was never stored; this method only reads the counter.
        return pref.getInt("run_count", 0);
    }

    public static void showRateDialog(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(context.getText(R.string.rate_us_title))
                .setMessage(context.getText(R.string.rate_us_message))
                .setPositiveButton(context.getText(R.string.rate_us_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("reviewed_flag_new", true);
                        // commit writes reviewed_flag_new synchronously before the market page
                        // opens, so the flag is saved even if that launch throws.
                        edit.commit();
                        openMarket(context);
                    }
                })
                .setNegativeButton(context.getText(R.string.rate_us_cancel), null)
                .setCancelable(false)
                .create();
        alertDialog.show();
    }

    public static void openMarket(Context context) {
        // Without an app that handles market: URIs, startActivity throws
        // ActivityNotFoundException, which this method does not catch.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Plain start with no result; the neutral button set up by HelpShowListener uses it.
     */
    public static void openHelp(Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        ((Activity) context).startActivity(intent);
    }

    /**
     * Request code 1001 identifies the help screen's result to the calling activity;
     * showWelcomeDialog uses this variant.
     */
    public static void openHelpForResult(Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        ((Activity) context).startActivityForResult(intent, 1001);
    }

}
