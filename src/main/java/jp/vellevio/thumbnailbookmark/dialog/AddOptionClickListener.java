/*
 * Handles the first choice of the add menu: adding a folder or adding a bookmark. ADD_FOLDER shows
 * a dialog with a prefilled name field and a list built from the folder repository for
 * currentFolderId, and leaves the create step to FolderAddClickListener. ADD_BOOKMARK opens a
 * second single-choice dialog whose clicks go to AddBookmarkOptionClickListener. The menu dialog
 * is dismissed after either branch, and an unknown option only dismisses it.
 */
package jp.vellevio.thumbnailbookmark.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsReporter;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes;
import jp.vellevio.thumbnailbookmark.widget.BookmarkActionHandler;
import jp.vellevio.thumbnailbookmark.widget.FolderAdapter;
import jp.vellevio.thumbnailbookmark.widget.FolderAddClickListener;
import jp.vellevio.thumbnailbookmark.widget.IconArrayAdapter;

public final class AddOptionClickListener implements DialogInterface.OnClickListener {

    final String[] options;
    final Context context;
    /**
     * Supplies the context for the folder dialog and the folderRepository that is read when that
     * dialog is built.
     */
    final BookmarkActionHandler handler;

    final int currentFolderId;

    public AddOptionClickListener(String[] options, Context context, BookmarkActionHandler handler, int currentFolderId) {
        this.options = options;
        this.context = context;
        this.handler = handler;
        this.currentFolderId = currentFolderId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch(options[i]) {
            case "ADD_FOLDER":
                String folderName = context.getString(R.string.add_folder_default_name);
                LinearLayout folderView = (LinearLayout) LayoutInflater.from(handler.context).inflate(R.layout.folder_add, null);
                RecyclerView pathView = (RecyclerView) folderView.findViewById(R.id.folderPathView);
                final EditText nameView = (EditText) folderView.findViewById(R.id.folder_name);
                nameView.setText(folderName);
                // Puts the cursor after the default name.
                nameView.setSelection(nameView.getText().length());
                // Titles and ids for currentFolderId are read from the repository and handed to
                // FolderAdapter side by side.
                pathView.setAdapter(new FolderAdapter(handler.context,
                        handler.folderRepository.getTitles(currentFolderId),
                        handler.folderRepository.getIds(currentFolderId)));
                AlertDialog folderDialog = new AlertDialog.Builder(handler.context)
                        .setView(folderView)
                        .setTitle(handler.context.getText(R.string.folder_add_title))
                        .setPositiveButton("OK", new FolderAddClickListener(handler, nameView, currentFolderId))
                        .setNegativeButton("CANCEL", null)
                        .create();
                folderDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                folderDialog.show();
                // Sent when the folder dialog is shown, not when a folder is actually created.
                AnalyticsReporter.sendEvent(context, AnalyticsTypes.Category.Fab, AnalyticsTypes.Action.FabAddFolder);
                break;

            case "ADD_BOOKMARK":
                Resources resources = context.getResources();
                // optionValues, not the displayed names, are what AddBookmarkOptionClickListener
                // switches on, so this array must keep the "USE_SEARCH_ENGINE" and
                // "ENTER_URL_MANUALLY" strings.
                String[] optionNames = resources.getStringArray(R.array.add_bookmark_option_names);
                String[] optionValues = resources.getStringArray(R.array.add_bookmark_option_values);
                IconArrayAdapter adapter = new IconArrayAdapter(context, optionNames, optionValues,
                        new int[]{R.drawable.ic_create_bookmark_search, R.drawable.ic_create_bookmark_manually});
                // Row 0 starts checked. A click on any row goes straight to
                // AddBookmarkOptionClickListener, which acts and dismisses this dialog, so no OK
                // button is needed. No event is sent here; the chosen sub-option reports its own.
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setSingleChoiceItems(adapter, 0,
                                new AddBookmarkOptionClickListener(
                                        optionValues,
                                        context,
                                        currentFolderId)
                        ).create();
                dialog.show();
                break;

            default:
                break;
        }
        dialogInterface.dismiss();
    }

}
