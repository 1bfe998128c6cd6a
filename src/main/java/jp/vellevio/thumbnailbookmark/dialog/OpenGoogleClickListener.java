package jp.vellevio.thumbnailbookmark.dialog;

import android.content.Context;
import android.content.DialogInterface;

public final class OpenGoogleClickListener implements DialogInterface.OnClickListener {

    final Context context;

    public OpenGoogleClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The result of openUrl is ignored. If no browser starts, the click has no visible effect.
        DialogHelper.openUrl(context, "http://google.com");
    }
}
