/*
 * Handles the choice made in the add-bookmark option dialog that AddOptionClickListener opens. The
 * clicked position indexes the options array, and the string found there picks one of two ways to
 * add a bookmark. One opens BrowserActivity on a search engine page; the other shows a dialog
 * where a title and URL are typed, then passed on to SaveActivity through
 * BookmarkAddClickListener. Both paths forward currentFolderId to what they start, and each
 * reports one Fab analytics event.
 */
package jp.vellevio.thumbnailbookmark.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.activity.BrowserActivity;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsReporter;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes;

final class AddBookmarkOptionClickListener implements DialogInterface.OnClickListener {

    /**
     * Option values parallel to the dialog's rows; the position i passed to onClick must be a
     * valid index into this array.
     */
    final String[] options;
    final Context context;

    final int currentFolderId;

    AddBookmarkOptionClickListener(String[] options, Context context, int currentFolderId) {
        this.options = options;
        this.context = context;
        this.currentFolderId = currentFolderId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Only "USE_SEARCH_ENGINE" and "ENTER_URL_MANUALLY" do anything; any other value just
        // falls through to the dismiss below.
        switch(options[i]) {
            case "USE_SEARCH_ENGINE":
                String url = context.getText(R.string.bookmark_add_search_engine_url).toString();
                Intent intent = new Intent(context, BrowserActivity.class);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                intent.putExtra("jp.vellevio.thumbnailbookmark.intent.extra.EXTRA_CURRENT_FOLDER_ID", currentFolderId);
                // The context must be an Activity, since the result comes back through
                // startActivityForResult under RC_RETURN_ON_BOOKMARK_ADD.
                Activity activity = (Activity) context;
                activity.startActivityForResult(intent, BrowserActivity.RC_RETURN_ON_BOOKMARK_ADD);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                AnalyticsReporter.sendEvent(context, AnalyticsTypes.Category.Fab, AnalyticsTypes.Action.FabAddBookmarkUseSearchEngine);
                break;

            case "ENTER_URL_MANUALLY":
                LayoutInflater inflater = LayoutInflater.from(context);
                LinearLayout addView = (LinearLayout) inflater.inflate(R.layout.bookmark_add, null);
                final EditText titleView = (EditText) addView.findViewById(R.id.bookmark_title);
                final EditText urlView = (EditText) addView.findViewById(R.id.bookmark_url);
                titleView.setText(context.getText(R.string.bookmark_add_default_title));
                urlView.setText(context.getText(R.string.bookmark_add_default_url));
                // Puts the cursor after the prefilled URL so that typing continues it.
                urlView.setSelection(urlView.getText().length());
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setView(addView)
                        .setTitle("")
                        .setPositiveButton("OK", new BookmarkAddClickListener(titleView, urlView, context, currentFolderId))
                        .setNegativeButton("CANCEL", null)
                        .create();
                // Asks for the soft keyboard to appear as soon as the dialog opens.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
                AnalyticsReporter.sendEvent(context, AnalyticsTypes.Category.Fab, AnalyticsTypes.Action.FabAddBookmarkEnterUrlManually);
                break;

            default:
                break;
        }
        dialogInterface.dismiss();
    }

}
