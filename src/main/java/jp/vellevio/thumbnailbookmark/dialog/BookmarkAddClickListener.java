package jp.vellevio.thumbnailbookmark.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.common.base.Strings;

/**
 * Passes the typed title and URL on to SaveActivity. The save starts only when neither is null
 * or empty; otherwise the OK click just closes the dialog.
 */
final class BookmarkAddClickListener implements DialogInterface.OnClickListener {

    final EditText titleField;
    final EditText urlField;
    final Context context;

    final int currentFolderId;

    BookmarkAddClickListener(EditText titleField, EditText urlField, Context context, int currentFolderId) {
        this.titleField = titleField;
        this.urlField = urlField;
        this.context = context;
        this.currentFolderId = currentFolderId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // get title and url
        String title = titleField.getText().toString();
        String url = urlField.getText().toString();
        if (!Strings.isNullOrEmpty(title) && !Strings.isNullOrEmpty(url)) {
            DialogHelper.startSaveActivity(context, title, url, currentFolderId);
        }
    }
}
