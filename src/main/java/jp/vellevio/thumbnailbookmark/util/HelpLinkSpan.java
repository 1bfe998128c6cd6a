/*
 * Clickable text span that opens the help screen and reports a menu-help analytics event. The
 * context passed in must be an Activity, because onClick casts it for the report, which runs after
 * the help is opened.
 */
package jp.vellevio.thumbnailbookmark.util;

import android.app.Activity;
import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import jp.vellevio.thumbnailbookmark.analytics.AnalyticsReporter;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes;
import jp.vellevio.thumbnailbookmark.dialog.DialogHelper;

public final class HelpLinkSpan extends ClickableSpan {
    final Context appContext;

    public HelpLinkSpan(Context context) {
        super();
        appContext = context;
    }

    @Override
    public void onClick(View view) {
        DialogHelper.openHelp(appContext);
        AnalyticsReporter.sendEvent((Activity) appContext, AnalyticsTypes.Category.Menu, AnalyticsTypes.Action.MenuHelp);
    }

}
