/*
 * Attaches a help action to an AlertDialog's neutral button once the dialog is shown, since the
 * button can be fetched only after that.
 */
package jp.vellevio.thumbnailbookmark.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

public final class HelpShowListener implements DialogInterface.OnShowListener {

    final Context context;

    public HelpShowListener(final Context context) {
        this.context = context;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Replacing the button's own click listener keeps the dialog open when help is tapped;
        // this throws if the dialog has no neutral button.
        Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEUTRAL);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.openHelp(context);
            }
        });
    }
}
