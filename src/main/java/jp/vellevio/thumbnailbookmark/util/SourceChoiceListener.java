package jp.vellevio.thumbnailbookmark.util;

import android.content.Context;
import android.content.DialogInterface;

import jp.vellevio.thumbnailbookmark.widget.BookmarkSourceAdapter;

public final class SourceChoiceListener implements DialogInterface.OnClickListener {
    final BookmarkSourceAdapter adapter;
    final Context appContext;

    public SourceChoiceListener(Context context, BookmarkSourceAdapter adapterInst) {
        appContext = context;
        adapter = adapterInst;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Once browserSourcesSupported is true, picks 0 and 1 pass through unchanged. This
        // listener never sets the flag itself.
        if (!AppConfig.browserSourcesSupported
                && (which == 0
                || which == 1)) {
            // browser sources (0, 1) are not allowed here: fall back to internal (2) and show a notice
            AppConfig.pendingDataSource = 2;
            AppConfig.showBrowserUnsupportedToast(appContext);
        } else {
            AppConfig.pendingDataSource = which;
        }
        // The highlight follows the stored value, so a redirected pick shows index 2 selected.
        adapter.selectedIndex = AppConfig.pendingDataSource;
        adapter.notifyDataSetChanged();
    }

}
