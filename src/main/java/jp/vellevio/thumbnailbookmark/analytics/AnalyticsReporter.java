/*
 * Sends Google Analytics hits for app events and screen views. Every method reaches the
 * Application object, casts it to AnalyticsSampleApp, asks it for the APP_TRACKER tracker and
 * sends one hit built from enum names, so all reports share one lazily created tracker. The
 * Activity overloads use getApplication() and the Context overloads use getApplicationContext().
 * Either way, the cast throws ClassCastException unless the running Application is an
 * AnalyticsSampleApp.
 */
package jp.vellevio.thumbnailbookmark.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class AnalyticsReporter {

    /**
     * The enum constant names are sent as they are: Category.Fab with Action.FabAddFolder yields
     * category "Fab" and action "FabAddFolder", so renaming a constant changes the reported
     * strings.
     */
    public static void sendEvent(Activity activity, final AnalyticsTypes.Category category, AnalyticsTypes.Action action) {
        String cName = category.name();
        String aName = action.name();
        /*** GET AnalyticsSampleApp INSTANCE FROM ACTIVITY ***/
        AnalyticsSampleApp app = (AnalyticsSampleApp) activity.getApplication();
        Tracker t = app.getTracker(AnalyticsSampleApp.TrackerId.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory(cName).setAction(aName).build());
    }

    /**
     * Same as sendEvent, plus a free-text label and a numeric value attached to the same event
     * hit.
     */
    public static void sendEventWithLabel(Activity activity, final AnalyticsTypes.Category category, AnalyticsTypes.Action action, String label, long value){
        /*** GET AnalyticsSampleApp INSTANCE FROM ACTIVITY ***/
        AnalyticsSampleApp app = (AnalyticsSampleApp) activity.getApplication();
        Tracker t = app.getTracker(AnalyticsSampleApp.TrackerId.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory(category.name()).setAction(action.name()).setLabel(label).setValue(value).build());
    }

    public static void sendScreenView(Activity activity, final AnalyticsTypes.Screen screen) {
        String cName = screen.name();
        /*** GET AnalyticsSampleApp INSTANCE FROM ACTIVITY ***/
        AnalyticsSampleApp app = (AnalyticsSampleApp) activity.getApplication();
        Tracker t = app.getTracker(AnalyticsSampleApp.TrackerId.APP_TRACKER);
        // The screen name is set on the shared tracker itself, so it stays on that tracker for
        // hits sent after this one.
        t.setScreenName(cName);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    public static void sendEvent(Context context, final AnalyticsTypes.Category category, AnalyticsTypes.Action action) {
        String cName = category.name();
        String aName = action.name();
        /*** GET AnalyticsSampleApp INSTANCE FROM CONTEXT ***/
        AnalyticsSampleApp app = (AnalyticsSampleApp) context.getApplicationContext();
        Tracker t = app.getTracker(AnalyticsSampleApp.TrackerId.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory(cName).setAction(aName).build());
    }

    public static void sendEventWithLabel(Context context, final AnalyticsTypes.Category category, AnalyticsTypes.Action action, String label, long value){
        /*** GET AnalyticsSampleApp INSTANCE FROM CONTEXT ***/
        AnalyticsSampleApp app = (AnalyticsSampleApp) context.getApplicationContext();
        Tracker t = app.getTracker(AnalyticsSampleApp.TrackerId.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory(category.name()).setAction(action.name()).setLabel(label).setValue(value).build());
    }
}
