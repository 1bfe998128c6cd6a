/*
 * Application class that owns the app's analytics trackers and does process-wide setup at start.
 * getTracker builds each tracker kind on first request and caches it in a map, so
 * AnalyticsReporter and every other caller share one instance per id. onCreate registers the
 * notification channels on Android O and later, then sets up the mobile ads client, guarded so
 * that setup runs only while its client field is still null.
 */
package jp.vellevio.thumbnailbookmark.analytics;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.internal.jb;
import com.google.android.gms.internal.jx;
import com.google.android.gms.internal.jx$1;

import java.util.HashMap;

import jp.vellevio.thumbnailbookmark.R;

public class AnalyticsSampleApp extends Application {
    public static int instanceCount = 0;

    public enum TrackerId {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    HashMap<TrackerId, Tracker> trackers = new HashMap<>();

    /**
     * Synchronized so that two threads asking for a missing tracker cannot both create one; after
     * the first call for an id, later calls return the cached tracker.
     */
    synchronized public final Tracker getTracker(TrackerId tId) {
        if(!trackers.containsKey(tId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            // APP_TRACKER is built from a property id string and the other two from XML tracker
            // configurations; any id other than the first two falls to the ecommerce
            // configuration.
            if (tId == TrackerId.APP_TRACKER){
                t = analytics.newTracker("UA-00000000-0");
            }else if (tId == TrackerId.GLOBAL_TRACKER){
                t = analytics.newTracker(R.xml.global_tracker);
            }else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            // Advertising id collection is switched on once for each new tracker, before it is
            // cached.
            t.enableAdvertisingIdCollection(true);
            trackers.put(tId,t);
        }
        return trackers.get(tId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The channels that the status-bar and new-bookmark notifications are posted to
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("channel_shortcut",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel("channel_bookmark",
                    getString(R.string.bookmark_added_successfully), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Initialize the mobile ads client once with the app id
        Context context = getApplicationContext();
        jx mobileAds = jx.a();
        synchronized (jx.a) {
            if (mobileAds.b != null) {
                return;
            }
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            try {
                mobileAds.b = jb.b().a(context);
                mobileAds.b.b();
                mobileAds.b.a("ca-app-pub-0000000000000000~0000000000",
                        com.google.android.gms.a.b.a(new jx$1(mobileAds, context)));
            } catch (RemoteException e) {
            }
        }
    }

}
