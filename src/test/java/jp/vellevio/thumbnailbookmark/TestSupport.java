/*
 * Helpers shared by the Robolectric tests. The usual order is runTasksInline first, then any
 * preference setup, then start, which sets the activity up and idles the main looper until its
 * posted work has run.
 */
package jp.vellevio.thumbnailbookmark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared steps of the tests: AsyncTasks run at once, the first run is over, the looper idles. */
public final class TestSupport {
    private TestSupport() {
    }

    /** AsyncTasks run their background part on the calling thread; idle() delivers the rest. */
    public static void runTasksInline() {
        // Affects AsyncTasks executed after this call, so tests call it before starting an
        // activity.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Marks the first run as done, as the data-source dialog's OK does. */
    public static void skipFirstRun() {
        // commit writes before returning, so an activity started next reads the flag.
        context().getSharedPreferences("AppConf", Context.MODE_PRIVATE).edit()
                .putBoolean("first_run_flag", false).commit();
    }

    public static void idle() {
        // Five passes, so that messages posted while one pass runs, such as an AsyncTask's result,
        // are delivered by a later pass.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the activity as the launcher does and lets its load finish. */
    public static <T extends Activity> T start(Class<T> type) {
        // setup drives the activity through create, start, resume and becoming visible.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        idle();
        return controller.get();
    }
}
